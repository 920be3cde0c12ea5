package com._1c.installer.logic.impl;

import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.session.IInstallationSession;
import com._1c.installer.logic.session.distro.IDistroService;
import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.logic.session.host.IUserService;

/**
 * Stand-in: an opened session: the distro read at its start and the live inventory.
 */
final class InstallationSession implements IInstallationSession {

    private final LoadedDistro distro;
    private final Inventory inventory;
    private final DistroService distroService;
    private final TargetHostService targetHostService;
    private final UserService userService = new UserService();

    InstallationSession(LoadedDistro distro, Inventory inventory, IInstallerInfoService installerInfo) {
        this.distro = distro;
        this.inventory = inventory;
        this.distroService = new DistroService(distro);
        this.targetHostService = new TargetHostService(inventory, distro, installerInfo);
    }

    @Override
    public IDistroService distro() {
        return distroService;
    }

    @Override
    public ITargetHostService target() {
        return targetHostService;
    }

    @Override
    public IUserService user() {
        return userService;
    }

    LoadedDistro getLoadedDistro() {
        return distro;
    }

    Inventory getInventory() {
        return inventory;
    }
}
