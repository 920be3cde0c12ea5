package com._1c.installer.app.restart;

import com._1c.installer.app.params.InstallerEnv;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.installer.IInstalledInstallerService;
import com._1c.installer.logic.installer.InstalledInstallerInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in: restarts into the installer recorded in the inventory when it is newer than this one.
 * The new process is {@code java -Dinstaller.launch.time=<launch> -Duser.home=<same> -jar <jar> args...}
 * sharing this console.
 */
public class AppRestarter implements IAppRestarter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppRestarter.class);

    private static final String SOURCE_PARAM = "--source";
    private static final String VERBOSE_PARAM = "--verbose";

    private final IInstalledInstallerService installedInstaller;
    private final IInstallerInfoService currentInstaller;

    @Inject
    public AppRestarter(IInstalledInstallerService installedInstaller, IInstallerInfoService currentInstaller) {
        this.installedInstaller = installedInstaller;
        this.currentInstaller = currentInstaller;
    }

    @Override
    public boolean haveToRestart() {
        return newerInstaller().isPresent();
    }

    @Override
    public void restart(@Nullable Path source, LocalDateTime launchDateTime, List<String> args, boolean waitAndExit)
            throws IOException, InterruptedException {
        final InstalledInstallerInfo installer = newerInstaller()
                .orElseThrow(() -> new IllegalStateException("No newer installer to restart into."));
        final List<String> command = new ArrayList<>();
        command.add(javaExecutable());
        command.add("-D" + InstallerEnv.LAUNCH_TIME_PROPERTY + "=" + launchDateTime);
        command.add("-Duser.home=" + System.getProperty("user.home"));
        command.add("-jar");
        command.add(installer.getInstallerPath().toString());
        command.addAll(args);
        // the new installer has a source of its own, so one that came from this installer is passed on
        if (source != null && !args.contains(SOURCE_PARAM) && takesSource(args)) {
            command.add(SOURCE_PARAM);
            command.add(source.toString());
        }
        LOGGER.info("Restarting into {}: {}", installer, command);
        final Process process = new ProcessBuilder(command).inheritIO().start();
        if (!waitAndExit) {
            return;
        }
        final int exitCode = process.waitFor();
        LOGGER.info("The restarted installer ended with code {}", exitCode);
        System.exit(exitCode);
    }

    /**
     * The installed installer if it is newer than this one and can be run.
     */
    private Optional<InstalledInstallerInfo> newerInstaller() {
        final Optional<InstalledInstallerInfo> installed = installedInstaller.getInstallerInfo();
        if (!installed.isPresent()
                || installed.get().getInstalledInstallerVersion().compareTo(currentInstaller.getVersion()) <= 0) {
            return Optional.empty();
        }
        final Path jar = installed.get().getInstallerPath();
        if (!Files.isRegularFile(jar)) {
            LOGGER.warn("The newer {} cannot be run: no such file", installed.get());
            return Optional.empty();
        }
        final Path running = runningJar();
        try {
            if (running != null && Files.exists(running) && Files.isSameFile(running, jar)) {
                // the inventory gives this very jar a newer version: restarting would never end
                LOGGER.warn("The installed {} is this one; no restart", installed.get());
                return Optional.empty();
            }
        } catch (IOException e) {
            LOGGER.debug("Cannot compare {} with {}", running, jar, e);
        }
        return installed;
    }

    /**
     * Whether the command of the arguments (the first one that is not {@code --verbose LEVEL}) is
     * one that takes {@code --source}.
     */
    private static boolean takesSource(List<String> args) {
        for (int i = 0; i < args.size(); i++) {
            if (VERBOSE_PARAM.equals(args.get(i))) {
                i++;
            } else {
                final String command = args.get(i);
                return "install".equals(command) || "query".equals(command);
            }
        }
        return false;
    }

    @Nullable
    private static Path runningJar() {
        try {
            return Paths.get(AppRestarter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    private static String javaExecutable() {
        final boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
        return Paths.get(System.getProperty("java.home"), "bin", windows ? "java.exe" : "java").toString();
    }
}
