package com._1c.installer.info;

import com._1c.chassis.gears.versions.SemanticVersion;

/**
 * Stand-in: the title, version and copyright of this installer build.
 */
public interface IInstallerInfoService {

    String getTitle();

    SemanticVersion getVersion();

    String getCopyright();
}
