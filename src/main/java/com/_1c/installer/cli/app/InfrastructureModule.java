/*
 * Guice module for shared infrastructure: the Java environment, the installer locale, the startup
 * parameters and two managed pools. Each pool is bound once as a singleton and then aliased to a
 * named ExecutorService or Executor. Code that injects by name and code that injects the pool
 * class therefore share one instance.
 */
package com._1c.installer.cli.app;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.JavaEnvironment;
import com._1c.installer.app.params.InstallerParams;
import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.name.Names;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Infrastructure module.
 */
class InfrastructureModule extends AbstractModule {

    private final InstallerParams params;

    InfrastructureModule(InstallerParams params) {
        Preconditions.checkArgument(params != null, "params must not be null");
        this.params = params;
    }

    @Override
    protected void configure() {
        bind(IEnvironment.class).to(JavaEnvironment.class).in(Scopes.SINGLETON);
        // The default locale is read once, when configure runs; later changes to the JVM default
        // do not reach injected values.
        bind(Locale.class).annotatedWith(Names.named("InstallerLocale")).toInstance(Locale.getDefault());
        bind(InstallerLogicPool.class).in(Scopes.SINGLETON);
        bind(ExecutorService.class).annotatedWith(Names.named("InstallerLogic"))
                .to(InstallerLogicPool.class);
        bind(InstallerLogicNotifierPool.class).in(Scopes.SINGLETON);
        bind(Executor.class).annotatedWith(Names.named("InstallerLogicNotifier"))
                .to(InstallerLogicNotifierPool.class);
        bind(InstallerParams.class).toInstance(params);
    }
}
