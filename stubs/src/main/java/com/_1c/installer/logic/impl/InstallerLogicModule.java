package com._1c.installer.logic.impl;

import com._1c.installer.logic.distro.IDistroPathValidator;
import com._1c.installer.logic.failure.IFailureTypeResolver;
import com._1c.installer.logic.installer.IInstalledInstallerService;
import com._1c.installer.logic.report.IReportProcessingService;
import com._1c.installer.logic.report.IReportRecordingService;
import com._1c.installer.logic.session.IInstallationManager;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * Stand-in: binds the services of the installer logic.
 */
public class InstallerLogicModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(IInstallationManager.class).to(InstallationManager.class).in(Scopes.SINGLETON);
        bind(IReportRecordingService.class).to(ReportRecordingService.class).in(Scopes.SINGLETON);
        bind(IReportProcessingService.class).to(ReportProcessingService.class).in(Scopes.SINGLETON);
        bind(IFailureTypeResolver.class).to(FailureTypeResolver.class).in(Scopes.SINGLETON);
        bind(IDistroPathValidator.class).to(DistroPathValidator.class).in(Scopes.SINGLETON);
        bind(IInstalledInstallerService.class).to(InstalledInstallerService.class).in(Scopes.SINGLETON);
    }
}
