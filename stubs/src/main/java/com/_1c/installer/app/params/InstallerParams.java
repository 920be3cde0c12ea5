package com._1c.installer.app.params;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Stand-in: the parameters of this launch of the installer: its arguments, its distro source,
 * its launch time and whether it is a restart.
 * <p>
 * The source is {@code --source DIR} from the arguments (then it is defined by the user), else the
 * installer's own source, if any.
 * </p>
 */
public class InstallerParams {

    private static final String SOURCE_PARAM = "--source";

    private final String[] startupParams;
    private final Path sourceDirectory;
    private final boolean sourceDirectoryDefinedByUser;
    private final LocalDateTime launchDateTime;
    private final boolean restart;

    /**
     * @param startupParams   the command-line arguments
     * @param installerSource the installer's own distro folder, or {@code null}
     * @param launchDateTime  the launch time (of the first process, for a restart)
     * @param restart         whether this process was started by another installer
     */
    public InstallerParams(String[] startupParams, @Nullable Path installerSource, LocalDateTime launchDateTime,
            boolean restart) {
        this.startupParams = Objects.requireNonNull(startupParams, "startupParams must not be null").clone();
        this.launchDateTime = Objects.requireNonNull(launchDateTime, "launchDateTime must not be null");
        this.restart = restart;
        final String userSource = ParametersUtils.getParameter(this.startupParams, SOURCE_PARAM);
        // a missing value (the next option instead of a folder) leaves the source undefined by the user
        if (userSource != null && !userSource.isEmpty() && !userSource.startsWith("--")) {
            this.sourceDirectory = Paths.get(userSource).toAbsolutePath().normalize();
            this.sourceDirectoryDefinedByUser = true;
        } else {
            this.sourceDirectory = installerSource == null ? null : installerSource.toAbsolutePath().normalize();
            this.sourceDirectoryDefinedByUser = false;
        }
    }

    /**
     * A copy of the command-line arguments.
     */
    public String[] getStartupParams() {
        return startupParams.clone();
    }

    /**
     * The distro folder: from {@code --source}, else the installer's own one; empty if neither.
     */
    public Optional<Path> getSourceDirectory() {
        return Optional.ofNullable(sourceDirectory);
    }

    /**
     * Whether the source was given by {@code --source}.
     */
    public boolean isSourceDirectoryDefinedByUser() {
        return sourceDirectoryDefinedByUser;
    }

    public LocalDateTime getLaunchDateTime() {
        return launchDateTime;
    }

    public boolean isRestart() {
        return restart;
    }
}
