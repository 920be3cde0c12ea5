package com._1c.installer.cli.app;

import com._1c.chassis.gears.lifecycle.ILifeCycle;
import com._1c.installer.cli.commands.IInstallationOutput;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a shutdown hook that cancels the running command, closes the session, waits for the command
 * completion and exits the application. If the command cannot be interrupted, the JVM is halted with the
 * command exit code.
 */
class ShutdownHookInitializer implements ILifeCycle<Exception>, Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownHookInitializer.class);

	@Inject
	private IApplication app;
	@Inject
	private CliInstaller installer;
	@Inject
	private IInstallationOutput installationLayout;

	@Override
	public void initialize() throws Exception {
		// Runs this object on a named thread when the JVM begins shutdown.
		Runtime.getRuntime().addShutdownHook(new Thread(this, "CliInstaller.shutdown"));
	}

	@Override
	public void release() {

	}

	@Override
	public void run() {
		// Read before cancelling, since the answer decides both the warning and the final halt.
		boolean canBeInterrupted = installer.canBeInterrupted();
		if (!canBeInterrupted) {
			installationLayout.cancellationNotPossible(IMessagesList.Messages.exitImpossibleText());
		}
		int exitCode;
		try {
			installer.cancelCommandAndCloseSession();
			exitCode = installer.waitCompletion();
		} catch (InterruptedException e) {
			LOGGER.debug("Waiting for command completion has been interrupted", e);
			// Restores the interrupt flag and reports failure because the real exit code is
			// unknown.
			Thread.currentThread().interrupt();
			exitCode = ExitCode.OPERATION_FAILED.getCode();
		}
		exitApp();
		// When the command cannot be interrupted the JVM is halted with the command's exit code,
		// skipping the remaining shutdown hooks.
		if (!canBeInterrupted) {
			Runtime.getRuntime().halt(exitCode);
		}
	}

	private void exitApp() {
		try {
			app.exit();
		} catch (Exception e) {
			LOGGER.debug("Cannot exit application", e);
		}
	}

}
