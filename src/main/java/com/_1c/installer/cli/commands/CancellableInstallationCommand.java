/*
 * Base class for installation commands whose running installation can be stopped from another
 * thread. cancel records the request under lock. Once the installation has started and a session
 * is open, cancel asks the installation manager to cancel through installationListener, waits for
 * that listener's latch and turns a reported failure into CommandCancellationException. Code that
 * sets started must also count down installationStartedLatch and assign installationListener,
 * because cancel waits on that latch and then calls the listener.
 */
package com._1c.installer.cli.commands;

import static com._1c.installer.cli.commands.IMessagesList.Messages;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.installer.cli.app.IOutput;
import com._1c.installer.logic.report.IReportProcessingService;
import com._1c.installer.logic.report.ReportDescriptor;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.IInstallationSession;

import java.io.UncheckedIOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CancellableInstallationCommand<Request extends ICommandRequest, Response extends ICommandResponse>
		extends AbstractInstallationCommand<Request, Response> implements IInstallationCommand<Request, Response> {

	private static final Logger LOGGER = LoggerFactory.getLogger(CancellableInstallationCommand.class);

	@Inject
	protected IInstallationManager installationManager;

	/**
	 * Each latch starts at one, so a single countDown releases every waiter; cancel waits only on
	 * the started latch.
	 */
	protected CountDownLatch installationStartedLatch = new CountDownLatch(1);
	protected CountDownLatch installationFinishedLatch = new CountDownLatch(1);
	protected CountDownLatch cancellationLatch = new CountDownLatch(1);

	@Inject
	protected IOutput output;

	@Inject
	protected IInstallationOutput installationLayout;

	protected volatile boolean started;
	protected volatile boolean cancelled;
	/**
	 * Set by cancel just before it throws a failure reported by the listener, so that cause stays
	 * readable after the throw; failures wrapped in the outer catch are not stored here.
	 */
	protected CommandCancellationException cancellationException;

	@Inject
	protected InstallationTracker tracker;

	@Inject
	protected IEnvironment env;

	@Inject
	protected IReportProcessingService reportProcessingService;

	@Inject
	protected ProductsInfoCache cache;

	protected BaseInstallationListener installationListener;

	protected final Object lock = new Object();

	@Override
	public void cancel() {
		synchronized (lock) {
			cancelled = true;
			// Before start, or with no open session, only the flag is set, and cancel neither
			// waits nor throws.
			if (!started || !installationManager.currentSessionIfOpened().isPresent()) {
				return;
			}
		}
		try {
			installationStartedLatch.await();
			CountDownLatch listenerCancellationLatch = installationListener.getCancellationLatch();
			// The session is looked up again after the wait; if it closed meanwhile, cancel ends
			// without sending a request.
			Optional<IInstallationSession> session = installationManager.currentSessionIfOpened();
			try {
				if (session.isPresent()) {
					installationManager.cancelInstallation(installationListener);
					listenerCancellationLatch.await();
					if (installationListener.isCancellationFailed()) {
						cancellationException = new CommandCancellationException(Messages.cannotCancel(),
								installationListener.getCancellationException());
						throw cancellationException;
					}
				}
			} catch (IllegalStateException e) {
				// the exception is ignored unless the listener reports a cancellation failure
				if (installationListener.isCancellationFailed()) {
					cancellationException = new CommandCancellationException(Messages.cannotCancel(), e);
					throw cancellationException;
				}
			}
		} catch (Exception e) {
			// Restores the interrupt flag that await cleared before the exception is wrapped.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			LOGGER.debug("Error while cancelling installation", e); //$NON-NLS-1$
			// Failures built above are rethrown as they are; anything else is wrapped with the
			// cannotCancel message.
			if (e instanceof CommandCancellationException) {
				throw (CommandCancellationException) e;
			}
			throw new CommandCancellationException(Messages.cannotCancel(), e);
		}
	}

	/**
	 * Example: of three failed reports, one suppressed and one already processed, one remains and
	 * the error line is printed once; the message never lists the reports themselves.
	 */
	protected void getAndOutputInfoAboutFailureReportsIfPresent() {
		List<ReportDescriptor> reportDescriptors;
		try {
			reportDescriptors = reportProcessingService.listFailedReports().stream()
					.filter(descriptor -> !descriptor.getReportInfo().isFailureSuppressed())
					.filter(descriptor -> !descriptor.getReportInfo().isFailureProcessed())
					.collect(Collectors.toList());
		} catch (UncheckedIOException e) {
			// A listing failure is only logged at debug level, so the command goes on without the
			// warning.
			LOGGER.debug("Cannot list failed reports", e); //$NON-NLS-1$
			return;
		}
		if (!reportDescriptors.isEmpty()) {
			output.printlnError(Messages.unprocessedPreviousFailuresFound());
		}
	}
}
