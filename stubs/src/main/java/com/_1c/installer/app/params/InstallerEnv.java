package com._1c.installer.app.params;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.annotation.Nullable;

/**
 * Stand-in for the installer environment: the launch time, the data home under
 * {@code ${user.home}/.1ce-installer} and the installer's own source.
 * <p>
 * A restarted installer gets the original launch time in the system property
 * {@value #LAUNCH_TIME_PROPERTY}; its presence marks the restart.
 * </p>
 */
public class InstallerEnv {

    /**
     * System property that carries the launch time of the process that restarted this one.
     */
    public static final String LAUNCH_TIME_PROPERTY = "installer.launch.time";

    private static final String DATA_HOME = ".1ce-installer";

    private final ZonedDateTime launchTime;
    private final boolean restart;

    public InstallerEnv() {
        String launch = System.getProperty(LAUNCH_TIME_PROPERTY);
        this.restart = launch != null;
        this.launchTime = restart
                ? LocalDateTime.parse(launch).atZone(ZoneId.systemDefault())
                : ZonedDateTime.now();
    }

    /**
     * The data home of the stand-ins; {@code user.home} is read on every call.
     */
    public static Path getDataHome() {
        return Paths.get(System.getProperty("user.home"), DATA_HOME);
    }

    public ZonedDateTime getLaunchZonedDateTime() {
        return launchTime;
    }

    public LocalDateTime getLaunchDateTime() {
        return launchTime.toLocalDateTime();
    }

    public Path getInstallerLogs() {
        return getDataHome().resolve("logs");
    }

    public boolean isRestart() {
        return restart;
    }

    /**
     * The folder of the running jar when it holds a {@code distro.yml}, else {@code null}.
     */
    @Nullable
    public Path getInstallerSource() {
        try {
            Path location = Paths.get(InstallerEnv.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path dir = Files.isDirectory(location) ? location : location.getParent();
            return dir != null && Files.isRegularFile(dir.resolve("distro.yml")) ? dir : null;
        } catch (URISyntaxException | SecurityException e) {
            return null;
        }
    }
}
