package com._1c.installer.app.restart;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * Stand-in: binds the application restarter.
 */
public class AppRestartModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(IAppRestarter.class).to(AppRestarter.class).in(Scopes.SINGLETON);
    }
}
