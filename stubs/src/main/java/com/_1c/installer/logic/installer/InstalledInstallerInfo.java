package com._1c.installer.logic.installer;

import com._1c.chassis.gears.versions.SemanticVersion;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Stand-in: the version and the jar of an installed installer.
 */
public final class InstalledInstallerInfo {

    private final SemanticVersion version;
    private final Path installerPath;

    public InstalledInstallerInfo(SemanticVersion version, Path installerPath) {
        this.version = Objects.requireNonNull(version, "version must not be null");
        this.installerPath = Objects.requireNonNull(installerPath, "installerPath must not be null");
    }

    public SemanticVersion getInstalledInstallerVersion() {
        return version;
    }

    /**
     * The installed installer's jar.
     */
    public Path getInstallerPath() {
        return installerPath;
    }

    @Override
    public String toString() {
        return "installer " + version + " at " + installerPath;
    }
}
