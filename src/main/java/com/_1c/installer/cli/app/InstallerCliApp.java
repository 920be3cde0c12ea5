/*
 * Entry point of the command-line installer. main reads the verbosity flag, configures logging and
 * starts a Guice-driven lifecycle built from the combined modules. The lifecycle lists the
 * services it controls, with ApplicationRestarter first, which logs the start and hands over to a
 * newer installed installer when a restart is required. The lifecycle object also serves as
 * IApplication, so exit releases it. A failure during startup is printed, logged at debug level
 * and turned into a process exit code.
 */
package com._1c.installer.cli.app;

import com._1c.chassis.gears.guice.GuicyLifeCycle;
import com._1c.chassis.gears.lifecycle.ILifeCycle;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.app.params.InstallerEnv;
import com._1c.installer.app.params.InstallerParams;
import com._1c.installer.app.params.ParametersUtils;
import com._1c.installer.app.restart.AppRestartModule;
import com._1c.installer.app.restart.IAppRestarter;
import com._1c.installer.distro.impl.DistroModule;
import com._1c.installer.exceptions.Exceptions;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.info.InstallerInfoModule;
import com._1c.installer.logging.LoggingConfigurator;
import com._1c.installer.logic.impl.InstallerLogicModule;
import com._1c.installer.logic.installer.IInstalledInstallerService;
import com._1c.installer.os.impl.OsModule;
import com._1c.installer.ring.support.RingSupportModule;
import com._1c.installer.sign.SignatureModule;
import com.google.common.collect.ImmutableList;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.LoggerFactory;

/**
 * Installer application.
 */
public final class InstallerCliApp {

    private static final String VERBOSE_PARAM = "--verbose";

    private InstallerCliAppLifeCycle app;

    public static void main(String[] args) {
        // verbosity is read before the logger is configured
        final String verbosity = ParametersUtils.getParameter(args, VERBOSE_PARAM);
        try {
            final InstallerEnv env = new InstallerEnv();
            // Logging is configured before any other step, so the later steps log with the chosen
            // verbosity and launch time.
            LoggingConfigurator.getInstance()
                    .configure(verbosity, env.getLaunchZonedDateTime(), env.getInstallerLogs());
            final InstallerCliApp app = new InstallerCliApp();
            // The parameters carry the raw arguments plus the installer source, launch time and
            // restart flag taken from the environment; initialize on the lifecycle performs the
            // rest of startup.
            app.start(new InstallerParams(args, env.getInstallerSource(), env.getLaunchDateTime(), env.isRestart()));
        } catch (Throwable e) {
            final String message = Exceptions.generatePrettyMessage(IMessagesList.Messages.cannotStartInstaller(), e);
            System.out.println(message);
            LoggerFactory.getLogger(InstallerCliApp.class).debug(e.getMessage(), e);
            // An InstallerStartException maps to exit code 1; every other failure maps to 3.
            if (e instanceof InstallerStartException) {
                System.exit(ExitCode.OPERATION_PREPARATION_FAILED.getCode());
            } else {
                System.exit(ExitCode.PROGRAM_FAILED.getCode());
            }
        }
    }

    /**
     * Private: instances are created only by main.
     */
    private InstallerCliApp() {
    }

    private void start(InstallerParams params) throws Exception {
        app = new InstallerCliAppLifeCycle(params);
        app.initialize();
    }

    /**
     * Lifecycle that doubles as IApplication: it passes itself to CliModule, so injected code can
     * call exit, which releases this lifecycle.
     */
    private final class InstallerCliAppLifeCycle extends GuicyLifeCycle implements IApplication {

        private final InstallerParams params;

        InstallerCliAppLifeCycle(InstallerParams params) {
            this.params = params;
        }

        @Override
        public void exit() {
            release();
        }

        @Override
        protected Optional<Module> createModule() {
            return Optional.of(
                    Modules.combine(new InfrastructureModule(params), new InstallerInfoModule(), new DistroModule(),
                            new OsModule(), new SignatureModule(), new RingSupportModule(), new InstallerLogicModule(),
                            new CliModule(this), new AppRestartModule()));
        }

        @Override
        protected List<Class<? extends ILifeCycle<?>>> getControlledServices() {
            return ImmutableList.of(ApplicationRestarter.class, ShutdownHookInitializer.class,
                    InstallerLogicPool.class, InstallerLogicNotifierPool.class, InstallerCliPool.class,
                    InstallerCliOutputPool.class, CliInstaller.class);
        }
    }

    /**
     * Startup service that decides whether this process must hand over to a newer installed
     * installer; it only logs and restarts, and release does nothing.
     */
    private static class ApplicationRestarter implements ILifeCycle<Exception> {

        @Inject
        private InstallerParams params;

        @Inject
        private IAppRestarter restarter;

        @Inject
        private IInstalledInstallerService installedInstaller;

        @Inject
        private IInstallerInfoService currentInstaller;

        @Override
        public void initialize() throws Exception {
            // The running version is read up front because each of the four log branches reports
            // it.
            final SemanticVersion currentInstallerVersion = currentInstaller.getVersion();
            if (restarter.haveToRestart()) {
                // A restart needs an installed installer record; if none exists even though
                // haveToRestart is true, startup fails with IllegalStateException.
                final SemanticVersion installedInstallerVersion = installedInstaller.getInstallerInfo()
                        .orElseThrow(() -> new IllegalStateException(
                                "Developer error: restart is necessary but a newer installer version is not available."))
                        .getInstalledInstallerVersion();
                // isRestart chooses between the "restarted" and "started" wording, so a relaunched
                // process is distinguishable in the log.
                if (params.isRestart()) {
                    LoggerFactory.getLogger(ApplicationRestarter.class).info(
                            IMessagesList.Messages.restartedRestartIsNecessary(currentInstallerVersion,
                                    installedInstallerVersion));
                } else {
                    LoggerFactory.getLogger(ApplicationRestarter.class).info(
                            IMessagesList.Messages.startedRestartIsNecessary(currentInstallerVersion,
                                    installedInstallerVersion));
                }
                // Relaunches with the original source directory (null when absent), the original
                // launch time and the unchanged startup arguments.
                restarter.restart(params.getSourceDirectory().orElse(null), params.getLaunchDateTime(),
                        Arrays.asList(params.getStartupParams()), true);
            } else {
                if (params.isRestart()) {
                    LoggerFactory.getLogger(ApplicationRestarter.class)
                            .info(IMessagesList.Messages.restartedRestartIsNotNecessary(currentInstallerVersion));
                } else {
                    LoggerFactory.getLogger(ApplicationRestarter.class)
                            .info(IMessagesList.Messages.startedRestartIsNotNecessary(currentInstallerVersion));
                }
            }
        }

        @Override
        public void release() {
        }
    }
}
