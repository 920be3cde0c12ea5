package com._1c.installer.app.restart;

import com._1c.installer.app.params.InstallerEnv;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.installer.IInstalledInstallerService;
import com._1c.installer.logic.installer.InstalledInstallerInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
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
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-D" + InstallerEnv.LAUNCH_TIME_PROPERTY + "=" + launchDateTime);
        command.add("-Duser.home=" + System.getProperty("user.home"));
        command.add("-jar");
        command.add(installer.getInstallerPath().toString());
        command.addAll(args);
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
     * The installed installer if it is newer than this one.
     */
    private Optional<InstalledInstallerInfo> newerInstaller() {
        return installedInstaller.getInstallerInfo()
                .filter(installed -> installed.getInstalledInstallerVersion().compareTo(currentInstaller.getVersion()) > 0);
    }
}
