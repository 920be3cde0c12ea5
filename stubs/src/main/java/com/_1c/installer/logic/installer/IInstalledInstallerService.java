package com._1c.installer.logic.installer;

import java.util.Optional;

/**
 * Stand-in: the installer recorded as installed on this machine, if any.
 */
public interface IInstalledInstallerService {

    /**
     * The installed installer, read from the inventory; empty if none is recorded.
     */
    Optional<InstalledInstallerInfo> getInstallerInfo();
}
