/*
 * Guice module that wires the command-line layer. It exposes the running application object
 * through IApplication and maps each CLI interface to its implementation. Most services are bound
 * as one instance per injector; the request factory, command factory and error listener have no
 * scope and get a new instance at each injection. Several of the classes bound here (the pools,
 * ShutdownHookInitializer and CliInstaller) are the controlled services that the lifecycle in
 * InstallerCliApp lists by class.
 */
package com._1c.installer.cli.app;

import com._1c.installer.cli.commands.CommandFactory;
import com._1c.installer.cli.commands.HelpLoader;
import com._1c.installer.cli.commands.ICommandFactory;
import com._1c.installer.cli.commands.IInstallationOutput;
import com._1c.installer.cli.commands.IRequestFactory;
import com._1c.installer.cli.commands.InstallationOutput;
import com._1c.installer.cli.commands.InstallationTracker;
import com._1c.installer.cli.commands.MainCliHelp;
import com._1c.installer.cli.commands.ProductsInfoCache;
import com._1c.installer.cli.commands.RequestFactory;
import com._1c.installer.cli.commands.YamlPersister;
import com._1c.installer.cli.commands.install.InstallRequestParser;
import com._1c.installer.cli.commands.query.QueryRequestParser;
import com._1c.installer.cli.commands.uninstall.UninstallRequestParser;
import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.util.Providers;

/**
 * CLI module.
 */
class CliModule extends AbstractModule {

    private final IApplication application;

    /**
     * A null application is rejected here, so the provider bound in configure never hands out
     * null.
     */
    CliModule(IApplication application) {
        Preconditions.checkArgument(application != null, "application must not be null");
        this.application = application;
    }

    @Override
    protected void configure() {
        // Providers.of wraps the already-built instance, so every injection of IApplication
        // receives the object given to the constructor rather than one created by Guice.
        bind(IApplication.class).toProvider(Providers.of(application));
        bind(ShutdownHookInitializer.class).in(Scopes.SINGLETON);
        bind(CliInstaller.class).in(Scopes.SINGLETON);
        bind(IOutput.class).to(ConsoleOutput.class).in(Scopes.SINGLETON);
        bind(IInstallationOutput.class).to(InstallationOutput.class).in(Scopes.SINGLETON);
        bind(YamlPersister.class).in(Scopes.SINGLETON);
        // Unscoped binding: each injection point gets a fresh RequestFactory, unlike the
        // singletons around it.
        bind(IRequestFactory.class).to(RequestFactory.class);
        bind(ICommandFactory.class).to(CommandFactory.class);
        bind(IInstallerErrorListener.class).to(InstallerErrorListener.class);
        bind(InstallerCliPool.class).in(Scopes.SINGLETON);
        bind(InstallerCliOutputPool.class).in(Scopes.SINGLETON);
        bind(ProductsInfoCache.class).in(Scopes.SINGLETON);
        bind(InstallationTracker.class).in(Scopes.SINGLETON);
        bind(UninstallRequestParser.class).in(Scopes.SINGLETON);
        bind(InstallRequestParser.class).in(Scopes.SINGLETON);
        bind(QueryRequestParser.class).in(Scopes.SINGLETON);
        bind(MainCliHelp.class).in(Scopes.SINGLETON);
        bind(HelpLoader.class).in(Scopes.SINGLETON);
    }
}
