package com._1c.installer.logic.session;

import com._1c.installer.logic.session.distro.IDistroService;
import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.logic.session.host.IUserService;

/**
 * Stand-in: an opened session: the distro it was opened with, the target host and its users.
 */
public interface IInstallationSession {

    IDistroService distro();

    ITargetHostService target();

    IUserService user();
}
