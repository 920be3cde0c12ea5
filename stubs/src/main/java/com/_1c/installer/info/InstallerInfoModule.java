package com._1c.installer.info;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * Stand-in: binds the installer info service.
 */
public class InstallerInfoModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(IInstallerInfoService.class).to(InstallerInfoService.class).in(Scopes.SINGLETON);
    }
}
