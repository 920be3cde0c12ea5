/*
 * Creates each command on demand by asking the Guice injector for its concrete class, so the
 * command's own @Inject fields are filled. Whether a call returns a new instance or a shared one
 * depends on how the injector binds that class.
 */
package com._1c.installer.cli.commands;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.installer.cli.app.IOutput;
import com._1c.installer.cli.commands.install.InstallCommand;
import com._1c.installer.cli.commands.query.QueryCommand;
import com._1c.installer.cli.commands.support.SupportCommand;
import com._1c.installer.cli.commands.uninstall.UninstallCommand;
import com._1c.installer.logic.session.IInstallationManager;
import com.google.inject.Injector;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class CommandFactory implements ICommandFactory {

	@Inject
	private IInstallationManager installationManager;

	@Inject
	private IOutput output;

	@Inject
	private YamlPersister persister;

	@Inject
	private IEnvironment env;

	@Inject
	private InstallationTracker tracker;

	/**
	 * Guice can inject the Injector itself, so the factory needs no separate setup before its
	 * create methods are used.
	 */
	@Inject
	private Injector injector;

	@Override
	public InstallCommand createInstallCommand() {
		return injector.getInstance(InstallCommand.class);
	}

	@Override
	public UninstallCommand createUninstallCommand() {
		return injector.getInstance(UninstallCommand.class);
	}

	@Override
	public QueryCommand createQueryCommand() {
		return injector.getInstance(QueryCommand.class);
	}

	@Nonnull
	@Override
	public SupportCommand createSupportCommand() {
		return injector.getInstance(SupportCommand.class);
	}
}
