package com._1c.installer.distro.impl;

import com.google.inject.AbstractModule;

/**
 * Stand-in: the distro module; the distro service is bound by {@code InstallerLogicModule}, so nothing is bound here.
 */
public class DistroModule extends AbstractModule {
}
