package com._1c.installer.cli.commands;

import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.IPreconditionFailure;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com._1c.installer.cli.commands.IMessagesList.Messages;

/**
 * Serves as the installation listener. Does the following:
 * <ul>
 * <li>(progress) outputs information on the installation progress;</li>
 * <li>(installation result) saves the list of installed products if the installation was successful, and a collection of exceptions that occurred if the installation failed;</li>
 * <li>(command thread) releases the latches that block the command execution thread until installation starts, finishes or is cancelled.</li>
 * </ul>
 */
public class BaseInstallationListener implements IInstallationListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(BaseInstallationListener.class);
	/**
	 * Every progress line, error and cancellation summary this listener produces is written
	 * through this output; no callback prints anywhere else.
	 */
	protected final IInstallationOutput installationLayout;
	protected final IInstallationManager installationManager;

	protected final ICommandRequest request;
	/**
	 * Appended in the order the engine reports completed products; a key reported twice is stored
	 * twice, and the getter hands out this list itself.
	 */
	private List<ProductKey> installedProductKeys = new ArrayList<>();
	/**
	 * Filled by onProductUninstallationComplete in the same way as the installed list and exposed
	 * uncopied by its getter.
	 */
	private List<ProductKey> uninstalledProductKeys = new ArrayList<>();
	/**
	 * Filled by assignError and by onProductInstallationRollbackError; callers only ever see a
	 * copy through getInstallationExceptions.
	 */
	private List<CommandException> installationExceptions = new ArrayList<>();

	/**
	 * The command execution stops until installation starts.
	 */
	private CountDownLatch installationStartedLatch;
	/**
	 * The command execution thread stops until installation completes.
	 */
	private CountDownLatch installationFinishedLatch;
	/**
	 * Installation cancellation latch. Stops the command execution thread until cancellation processing finishes.
	 */
	private final CountDownLatch cancellationLatch;
	/**
	 * Tracks the installation progress and results.
	 */
	private InstallationTracker tracker;
	private ProductsInfoCache cache;

	/**
	 * Set once onCancellationStarted runs and never reset; it only suppresses per-product error
	 * lines, while tracking and exception recording continue. Being volatile, a value written on
	 * one thread is seen by threads that deliver later callbacks.
	 */
	private volatile boolean cancelled;
	/**
	 * Read by the command thread through isCancellationFailed after the latches are released.
	 */
	private volatile boolean cancellationFailed;

	/**
	 * Holds the root cause given to onCancellationError and stays null when cancellation has not
	 * failed.
	 */
	private Throwable cancellationException;

	/**
	 * Creates installation listener.
	 *
	 * @param request                    command request
	 * @param installationManager        installation manager
	 * @param installationLayout         progress output
	 * @param installationStartedLatch   latch for notifying the command execution thread to continue
	 * @param installationFinishedLatch  latch for notifying the command execution thread to continue
	 * @param tracker                    tracker
	 * @param cache                      Product info cache
	 * @param cancellationLatch          Latch for notifying the command execution thread about the cancellation processing finishing or the missing of cancellation
	 * @throws IllegalArgumentException if any of the arguments except tracker is null
	 */
	public BaseInstallationListener(ICommandRequest request, IInstallationManager installationManager,
			IInstallationOutput installationLayout, CountDownLatch installationStartedLatch,
			CountDownLatch installationFinishedLatch, InstallationTracker tracker,
			ProductsInfoCache cache, CountDownLatch cancellationLatch) {
		// Every argument except tracker is checked here, so a null tracker passes construction and
		// only fails once a callback uses it.
		Preconditions.checkArgument(request != null, "request must be not null");
		Preconditions.checkArgument(installationManager != null, "installationManager must be not null");
		Preconditions.checkArgument(installationLayout != null, "installationLayout must be not null");
		Preconditions.checkArgument(installationStartedLatch != null, "installationStartedLatch must be not null");
		Preconditions.checkArgument(installationFinishedLatch != null, "installationFinishedLatch must be not null");
		Preconditions.checkArgument(cancellationLatch != null, "cancellationLatch must be not null");
		Preconditions.checkArgument(cache != null, "cache must be not null");

		this.request = request;
		this.installationManager = installationManager;
		this.installationLayout = installationLayout;

		this.installationStartedLatch = installationStartedLatch;
		this.installationFinishedLatch = installationFinishedLatch;
		this.tracker = tracker;
		this.cache = cache;
		this.cancellationLatch = cancellationLatch;
	}

	/**
	 * Lets the command thread wait for the cancellation outcome; it is counted down by
	 * processCancellationComplete, onCancellationError and onNoCancellation.
	 */
	public CountDownLatch getCancellationLatch() {
		return cancellationLatch;
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onInstallationStarted()
	 */
	@Override
	public void onInstallationStarted() {
		// The waiting command thread is released before any output is produced, so it resumes as
		// soon as the engine reports the start.
		installationStartedLatch.countDown();

		// In this base class getInstallationType throws IllegalStateException, so a listener
		// without an override fails here at the very first callback.
		InstallationType installationType = getInstallationType();
		String message = InstallationType.INSTALL.equals(installationType) ? Messages.installationStarted() :
				Messages.deletionStarted();
		installationLayout.installationBegin(message);

		// Paired with stopInstallation in onInstallationComplete, onInstallationPartialComplete or
		// processInstallationError.
		tracker.startInstallation();
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductInstallationStarted(com._1c.packaging.model.shared.ProductKey)
	 */
	@Override
	public void onProductInstallationStarted(ProductKey productKey) {
		String displayName = getDistroDisplayProductName(productKey);
		String vendor = getDistroProductVendor(productKey);
		String copyrightYears = getDistroProductCopyright(productKey);
		// A product with no distro info, or with no vendor, stops here with IllegalStateException
		// before anything about it is printed.
		Preconditions.checkState(vendor != null, "vendor must be not null");
		Preconditions.checkState(copyrightYears != null, "copyright years must be not null");

		String message = Messages.productInstallationStarted();
		installationLayout.productInstallationBegin(message);

		installationLayout.productInstallationDetail(Messages.productVersion(displayName, productKey.getVersion()));
		installationLayout.productInstallationDetail(Messages.copyright(copyrightYears, vendor));
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductUninstallationStarted(com._1c.packaging.model.shared.ProductKey)
	 */
	@Override
	public void onProductUninstallationStarted(ProductKey productKey) {
		// Mirrors the install path but reads installed-product info, because the product being
		// removed is looked up among installed products rather than in the distribution.
		String displayName = getInstalledDisplayProductName(productKey);
		String vendor = getInstalledProductVendor(productKey);
		String copyrightYears = getInstalledProductCopyright(productKey);
		Preconditions.checkState(vendor != null, "vendor must be not null");
		Preconditions.checkState(copyrightYears != null, "copyright years must be not null");

		// The wording depends on uninstallComponentsOnly, which throws in this class unless a
		// subclass overrides it.
		String message = uninstallComponentsOnly(productKey) ? Messages.componentsUninstallationStarted()
				: Messages.productUninstallationStarted();
		installationLayout.productInstallationBegin(message);

		installationLayout.productInstallationDetail(Messages.productVersion(displayName, productKey.getVersion()));
		installationLayout.productInstallationDetail(Messages.copyright(copyrightYears, vendor));
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductInstallationStatusUpdated(com._1c.packaging.model.shared.ProductKey, java.lang.String)
	 */
	@Override
	public void onProductInstallationStatusUpdated(ProductKey productKey, String status) {
		// Status text is forwarded unchanged; the product key is not used for output.
		installationLayout.productStatusUpdate(status);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductUninstallationStatusUpdated(com._1c.packaging.model.shared.ProductKey, java.lang.String)
	 */
	@Override
	public void onProductUninstallationStatusUpdated(ProductKey productKey, String status) {
		installationLayout.productStatusUpdate(status);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductInstallationProgressUpdated(com._1c.packaging.model.shared.ProductKey, double)
	 */
	@Override
	public void onProductInstallationProgressUpdated(ProductKey productKey, double progress) {
		// Progress is forwarded as given, without scaling or clamping.
		installationLayout.productProgressUpdate(progress);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductUninstallationProgressUpdated(com._1c.packaging.model.shared.ProductKey, double)
	 */
	@Override
	public void onProductUninstallationProgressUpdated(ProductKey productKey, double progress) {
		installationLayout.productProgressUpdate(progress);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductInstallationComplete(com._1c.packaging.model.shared.ProductKey)
	 */
	@Override
	public void onProductInstallationComplete(ProductKey productKey) {
		// The end line is printed first, then the tracker and the installed-keys list are updated.
		installationLayout.productInstallationEnd(Messages.productInstallationCompleted());

		tracker.markProductInstalled(productKey);
		installedProductKeys.add(productKey);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductModificationStarted(com._1c.packaging.model.shared.ProductKey)
	 */
	@Override
	public void onProductModificationStarted(ProductKey productKey) {
		// Like the other modification callbacks, this throws UnsupportedOperationException, so an
		// engine that tries to modify a product fails inside the listener.
		throw new UnsupportedOperationException("CLI does not modify products");
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductModificationStatusUpdated(com._1c.packaging.model.shared.ProductKey, java.lang.String)
	 */
	@Override
	public void onProductModificationStatusUpdated(ProductKey productKey, String status) {
		throw new UnsupportedOperationException("CLI does not modify products");
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductModificationProgressUpdated(com._1c.packaging.model.shared.ProductKey, double)
	 */
	@Override
	public void onProductModificationProgressUpdated(ProductKey productKey, double progress) {
		throw new UnsupportedOperationException("CLI does not modify products");
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductModificationComplete(com._1c.packaging.model.shared.ProductKey)
	 */
	@Override
	public void onProductModificationComplete(ProductKey productKey) {
		throw new UnsupportedOperationException("CLI does not modify products");
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductModificationError(com._1c.packaging.model.shared.ProductKey, java.lang.String, java.lang.Throwable, boolean)
	 */
	@Override
	public void onProductModificationError(ProductKey productKey, String messageText, @Nullable Throwable exception,
			boolean isRollbackable) {
		throw new UnsupportedOperationException("CLI does not modify products");
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductUninstallationError(com._1c.packaging.model.shared.ProductKey, java.lang.String, java.lang.Throwable, boolean)
	 */
	@Override
	public void onProductUninstallationError(ProductKey productKey, String errorMessage, @Nullable Throwable rootCause,
			boolean canBeInterrupted) {
		// Tracker and exception list are updated even after cancellation; only the console line
		// below depends on the cancelled flag.
		tracker.markProductNotUninstalled(productKey, errorMessage);
		assignError(errorMessage, rootCause);

		// Once cancellation has started, per-product errors are not printed, leaving the
		// cancellation summary to report the outcome.
		if (!this.cancelled) {
			String message = uninstallComponentsOnly(productKey) ?
					Messages.componentsUninstallationError(errorMessage) :
					Messages.productUninstallationError(errorMessage);
			installationLayout.productInstallationError(message, null);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductUninstallationComplete(com._1c.packaging.model.shared.ProductKey)
	 */
	@Override
	public void onProductUninstallationComplete(ProductKey productKey) {
		// The completion wording follows the same components-only choice as the start and error
		// messages for this product.
		String message = uninstallComponentsOnly(productKey) ? Messages.componentsUninstallationCompleted() :
				Messages.productUninstallationCompleted();
		installationLayout.productInstallationEnd(message);

		tracker.markProductUninstalled(productKey);
		uninstalledProductKeys.add(productKey);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductInstallationError(com._1c.packaging.model.shared.ProductKey, java.lang.String, java.lang.Throwable, boolean)
	 */
	@Override
	public void onProductInstallationError(ProductKey productKey, String errorMessage, @Nullable Throwable rootCause,
			boolean rollbackExecuted) {
		// Nothing is printed here; the console line for a failed product comes from the rollback
		// callbacks that follow.
		tracker.markProductNotInstalled(productKey, errorMessage);
		assignError(errorMessage, rootCause);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onInstallationError(java.lang.String, java.util.List, java.util.List, java.lang.String, java.lang.String, java.util.List, java.util.List, java.lang.Throwable)
	 */
	@Override
	public void onInstallationError(
			String errorMessage, List<String> executedStepsMessages, List<String> notExecutedStepsMessages,
			@Nullable String uncheckedErrorMessage, @Nullable String uncheckedRollbackErrorMessage,
			List<String> userRecoveryInstructions, List<String> rollbackedStepsMessages, Throwable rootCause) {
		// The unchecked error message wins over errorMessage when it is non-empty;
		// rollbackedStepsMessages is passed in the not-executed-steps position.
		String message = generateErrorMessage(errorMessage, executedStepsMessages, uncheckedErrorMessage,
				uncheckedRollbackErrorMessage, rollbackedStepsMessages);
		processInstallationError(message, rootCause);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onInstallationErrorRolledBack(java.lang.String, java.util.List, java.util.List, java.lang.String, java.lang.String, java.util.List, java.util.List, java.lang.Throwable)
	 */
	@Override
	public void onInstallationErrorRolledBack(
			String errorMessage, List<String> executedStepDescriptions, List<String> notExecutedStepDescriptions,
			@Nullable String uncheckedErrorMessage, @Nullable String uncheckedRollbackErrorMessage,
			List<String> userRecoveryInstructions, List<String> notExecutedStepDescriptionsCheckedForRollback,
			Throwable rootCause) {
		// Here the unchecked rollback message is preferred instead, through
		// generateRollbackErrorMessage.
		String message = generateRollbackErrorMessage(errorMessage, executedStepDescriptions, uncheckedErrorMessage,
				uncheckedRollbackErrorMessage, notExecutedStepDescriptionsCheckedForRollback);
		processInstallationError(message, rootCause);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onInstallationComplete()
	 */
	@Override
	public void onInstallationComplete() {
		InstallationType installationType = getInstallationType();
		String message = InstallationType.INSTALL.equals(installationType) ? Messages.installationCompleted() :
				Messages.deletionCompleted();
		// The end line is printed before the finished latch is released, so the command thread
		// resumes only after the final output.
		installationLayout.installationEnd(message);
		installationFinishedLatch.countDown();
		tracker.stopInstallation();
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onInstallationCancellationForbidden()
	 */
	@Override
	public void onInstallationCancellationForbidden() {
		// Only the tracker is told; the console learns why cancellation cannot happen through
		// onCancellationPlanned.
		tracker.markInstallationUninterruptible();
	}

	/**
	 * Returns a snapshot copy, so exceptions recorded later do not appear in a list already handed
	 * out.
	 */
	public List<CommandException> getInstallationExceptions() {
		return ImmutableList.copyOf(installationExceptions);
	}

	/**
	 * Returns the live list, so products completed after the call still show up in it.
	 */
	public List<ProductKey> getInstalledProductKeys() {
		return this.installedProductKeys;
	}

	public List<ProductKey> getUninstalledProductKeys() {
		return this.uninstalledProductKeys;
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onPreconditionsFailed(com._1c.installer.logic.session.install.IPreconditionFailure)
	 */
	@Override
	public void onPreconditionsFailed(IPreconditionFailure failure) {
		// Each precondition error is printed first, then the failure goes through the common error
		// path that records it and releases both latches.
		outputGeneralFailure(failure);
		onInstallationErrorInner();
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductInstallationRollback(com._1c.packaging.model.shared.ProductKey, java.lang.String)
	 */
	@Override
	public void onProductInstallationRollback(ProductKey productKey, String errorMessage) {
		// This is where a failed product installation gets its console line, since
		// onProductInstallationError prints nothing.
		if (!this.cancelled) {
			String message = Messages.productInstallationError(errorMessage);
			installationLayout.productInstallationError(message, null);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductInstallationRollbackError(com._1c.packaging.model.shared.ProductKey, java.lang.String, java.lang.Throwable, java.util.List)
	 */
	@Override
	public void onProductInstallationRollbackError(
			ProductKey productKey, String errorMessage, @Nullable Throwable rootCause,
			List<String> userRecoveryInstructions) {
		if (!this.cancelled) {
			String message = Messages.productInstallationError(errorMessage);
			installationLayout.productInstallationError(message, rootCause);
		}

		// Unlike assignError, this always wraps: a rootCause that is already a CommandException
		// becomes the cause of a new CommandExecutionException.
		CommandException exception = rootCause == null ? new CommandExecutionException(errorMessage) :
				new CommandExecutionException(errorMessage, rootCause);
		installationExceptions.add(exception);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductUninstallationRollback(com._1c.packaging.model.shared.ProductKey, java.lang.String)
	 */
	@Override
	public void onProductUninstallationRollback(ProductKey productKey, String errorMessage) {
		// Same wording choice as onProductUninstallationError, and likewise silent after
		// cancellation has started.
		if (!this.cancelled) {
			String message = uninstallComponentsOnly(productKey) ?
					Messages.componentsUninstallationError(errorMessage) :
					Messages.productUninstallationError(errorMessage);
			installationLayout.productInstallationError(message, null);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductUninstallationRollbackError(com._1c.packaging.model.shared.ProductKey, java.lang.String, java.lang.Throwable, java.util.List)
	 */
	@Override
	public void onProductUninstallationRollbackError(
			ProductKey productKey, String errorMessage, @Nullable Throwable rootCause,
			List<String> userRecoveryInstructions) {
		// Reports the same line as a plain rollback but also passes rootCause to the layout; no
		// exception is recorded for uninstallation rollback errors.
		if (!this.cancelled) {
			String message = uninstallComponentsOnly(productKey) ?
					Messages.componentsUninstallationError(errorMessage) :
					Messages.productUninstallationError(errorMessage);

			installationLayout.productInstallationError(message, rootCause);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductModificationRollback(com._1c.packaging.model.shared.ProductKey, java.lang.String)
	 */
	@Override
	public void onProductModificationRollback(ProductKey productKey, String errorMessage) {
		throw new UnsupportedOperationException("CLI does not modify products");
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onProductModificationRollbackError(com._1c.packaging.model.shared.ProductKey, java.lang.String, java.lang.Throwable, java.util.List)
	 */
	@Override
	public void onProductModificationRollbackError(
			ProductKey productKey, String errorMessage, @Nullable Throwable rootCause,
			List<String> userRecoveryInstructions) {
		throw new UnsupportedOperationException("CLI does not modify products");
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onInstallationPartialComplete(java.util.List, java.util.List, java.util.List, java.util.List)
	 */
	@Override
	public void onInstallationPartialComplete(
			List<String> executedStepsMessages, List<String> notExecutedStepsMessages, List<String> userRecoveryInstruction,
			List<String> notExecutedStepsMessagesCheckedForRollback) {

		// Partial completion ends the run just like full completion (end line, finished latch,
		// tracker stop); only the wording differs, and the step lists are not printed.
		InstallationType installationType = getInstallationType();
		String message = InstallationType.INSTALL.equals(installationType) ?
				Messages.partialInstallationCompleted() :
				Messages.partialUninstallationCompleted();
		installationLayout.installationEnd(message);
		installationFinishedLatch.countDown();
		tracker.stopInstallation();
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onCancellationRequested()
	 */
	@Override
	public void onCancellationRequested() {
		// No output
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onCancellationPlanned(java.lang.String)
	 */
	@Override
	public void onCancellationPlanned(String uninterruptibleStepDescription) {
		// A null or empty description means cancellation will go ahead, so nothing is printed;
		// otherwise the user is told which uninterruptible step prevents it.
		if (Strings.emptyToNull(uninterruptibleStepDescription) == null) {
			//Cancellation will be executed
			return;
		}
		String uninterruptibleStep = Messages.uninterruptibleStep(uninterruptibleStepDescription);
		installationLayout.cancellationNotPossible(uninterruptibleStep);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onCancellationStarted(java.util.List, java.util.List, java.lang.String, java.util.List)
	 */
	@Override
	public void onCancellationStarted(
			List<String> executedStepsMessages, List<String> notExecutedStepsMessages,
			String uncompletedStepStatusDescription, List<String> notExecutedStepsMessagesCheckedForRollback) {
		// The flag is set before the banner so any rollback callbacks that follow already suppress
		// their per-product lines.
		cancelled = true;
		installationLayout.cancellationBegin(Messages.cancellationStarted());
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onCancellationNotNecessary(java.util.List, java.util.List, java.util.List)
	 */
	@Override
	public void onCancellationNotNecessary(
			List<String> executedStepsMessages, List<String> notExecutedStepsMessages,
			List<String> notExecutedStepsMessagesCheckedForRollback) {
		// Passing nulls for both unchecked messages sends processCancellationComplete into its
		// branch without an unchecked error.
		processCancellationComplete(executedStepsMessages, null, null, notExecutedStepsMessagesCheckedForRollback);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onCancellationComplete(java.util.List, java.util.List, java.lang.String, java.lang.String, java.util.List)
	 */
	@Override
	public void onCancellationComplete(
			List<String> executedStepsMessages, List<String> notExecutedStepsMessages,
			@Nullable String uncheckedErrorMessage, @Nullable String uncheckedRollbackErrorMessage,
			List<String> notExecutedStepsMessagesCheckedForRollback) {
		processCancellationComplete(executedStepsMessages, uncheckedErrorMessage, uncheckedRollbackErrorMessage, notExecutedStepsMessagesCheckedForRollback);
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onCancellationError(java.lang.String, java.util.List, java.util.List, java.lang.String, java.lang.String, java.util.List, java.util.List, java.lang.Throwable)
	 */
	@Override
	public void onCancellationError(
			String errorMessage, List<String> executedStepsMessages, List<String> notExecutedStepsMessages,
			@Nullable String uncheckedErrorMessage, @Nullable String uncheckedRollbackErrorMessage,
			List<String> userRecoveryInstructions, List<String> notExecutedStepsMessagesCheckedForRollback,
			Throwable rootCause) {
		// Both fields are set before the latches are counted down at the end, so a command thread
		// that has finished awaiting sees them.
		cancellationFailed = true;
		cancellationException = rootCause;

		StringWriter messageWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(messageWriter);

		// With a non-empty unchecked message the report lists completed and not-started steps and
		// ends with that message; otherwise errorMessage follows the header and the step lists
		// come after it.
		if (Strings.emptyToNull(uncheckedErrorMessage) != null) {
			writer.println(Messages.errorOnInterruptingInstallationWithCancel());

			if (!executedStepsMessages.isEmpty()) {
				writer.println(Messages.completedOperations());
				writer.println(PrettyOutputRenderer.asLayoutList(executedStepsMessages));
			}

			if (!notExecutedStepsMessagesCheckedForRollback.isEmpty()) {
				writer.println(Messages.notStartedOperations());
				writer.println(PrettyOutputRenderer.asLayoutList(notExecutedStepsMessagesCheckedForRollback));
			}
			if (uncheckedErrorMessage != null) {
				writer.println(uncheckedErrorMessage);
			}
		} else {
			writer.println(Messages.errorOnInterruptingInstallation());
			writer.println(errorMessage);

			if (!executedStepsMessages.isEmpty()) {
				writer.println(Messages.completedOperations());
				writer.println(PrettyOutputRenderer.asLayoutList(executedStepsMessages));
			}

			if (!notExecutedStepsMessagesCheckedForRollback.isEmpty()) {
				writer.println(Messages.notStartedOperations());
				writer.println(PrettyOutputRenderer.asLayoutList(notExecutedStepsMessagesCheckedForRollback));
			}
		}
		// The report is printed before either latch is released, so the command thread continues
		// only after the user has seen it.
		installationLayout.cancellationError(messageWriter.toString());
		writer.close();
		// Both latches are released because a failed cancellation also ends the run.
		cancellationLatch.countDown();
		installationFinishedLatch.countDown();
	}

	/*
	 * (non-Javadoc)
	 * @see com._1c.installer.logic.session.install.IInstallationListener#onNoCancellation()
	 */
	@Override
	public void onNoCancellation() {
		// Releases both latches without output, so a thread waiting for a cancellation result or
		// for the end of the run is not left blocked.
		cancellationLatch.countDown();
		installationFinishedLatch.countDown();
	}

	/**
	 * Meant to be read by the command thread after it returns from waiting on the latches.
	 */
	boolean isCancellationFailed() {
		return cancellationFailed;
	}

	Throwable getCancellationException() {
		return this.cancellationException;
	}

	@Nonnull
	protected InstallationType getInstallationType() {
		throw new IllegalStateException("installation type is not specified");
	}

	/**
	 * Subclass hook choosing component-level wording for uninstallation messages; the base version
	 * always throws.
	 */
	protected boolean uninstallComponentsOnly(ProductKey productKey) {
		throw new IllegalStateException("uninstallComponentsOnly() is not specified");
	}

	/**
	 * @param errorMessage                      error text
	 * @param executedStepsMessages             done stages
	 * @param uncheckedErrorMessage             last executed stage
	 * @param uncheckedRollbackErrorMessage     last executed stage rollback result
	 * @param notExecutedStepsMessages          not started stages
	 * @return message describing an error
	 */
	protected String generateRollbackErrorMessage(
			String errorMessage, List<String> executedStepsMessages, @Nullable String uncheckedErrorMessage,
			@Nullable String uncheckedRollbackErrorMessage,
			List<String> notExecutedStepsMessages) {
		// Example: with errorMessage "Step failed" and uncheckedRollbackErrorMessage "Rollback of
		// copy failed", the result is the rollback text; with a null or empty rollback message it
		// is "Step failed".
		String message = null;
		if (Strings.emptyToNull(uncheckedRollbackErrorMessage) != null) {
			message = uncheckedRollbackErrorMessage;
		}
		return message != null ? message : errorMessage;
	}

	/**
	 * Creates an error message based on the installation error information
	 *
	 * @param errorMessage                      error text
	 * @param executedStepsMessages             done stages
	 * @param uncheckedErrorMessage             last executed stage
	 * @param uncheckedRollbackErrorMessage     last executed step rollback outcome
	 * @param notExecutedStepsMessages          not started stages
	 *
	 * @return message describing an error
	 */
	protected String generateErrorMessage(
			String errorMessage,
			List<String> executedStepsMessages,
			@Nullable String uncheckedErrorMessage,
			@Nullable String uncheckedRollbackErrorMessage,
			List<String> notExecutedStepsMessages) {
		// Example: errorMessage "Disk error" with uncheckedErrorMessage "Copying files failed"
		// yields "Copying files failed"; a null or empty unchecked message yields "Disk error".
		String message = null;
		if (Strings.emptyToNull(uncheckedErrorMessage) != null) {
			message = uncheckedErrorMessage;
		}

		return message != null ? message : errorMessage;
	}

	/**
	 * Finishes installation, saves information about the error
	 *
	 * @param message                       error message
	 * @param rootCause                     exception
	 */
	protected void processInstallationError(String message, @Nullable Throwable rootCause) {
		// Output comes first, then the error is recorded, then both latches are released; the
		// started latch is counted down too so a failure before the start does not leave the
		// command thread blocked.
		installationLayout.installationError(message, rootCause);
		assignError(message, rootCause);
		installationStartedLatch.countDown();
		installationFinishedLatch.countDown();
		// The guard matters for precondition failures, which arrive before startInstallation has
		// run on the tracker.
		if (tracker.isInstallationInProgress()) {
			tracker.stopInstallation();
		}
	}

	/**
	 * Assign information about the error
	 *
	 * @param errorMessage  error message
	 * @param rootCause     exception
	 */
	protected void assignError(String errorMessage, @Nullable Throwable rootCause) {
		// Example: a null rootCause gives a new exception with just the message, an IOException is
		// wrapped as its cause, and an existing CommandException is stored as is so it is not
		// nested.
		CommandException exception;
		if (rootCause == null) {
			exception = new CommandExecutionException(errorMessage);
		} else if (!(rootCause instanceof CommandException)) {
			exception = new CommandExecutionException(errorMessage, rootCause);
		} else {
			exception = (CommandException) rootCause;
		}
		installationExceptions.add(exception);
	}

	protected void onInstallationErrorInner() {
		// With null unchecked messages the base generateErrorMessage returns the
		// preconditions-failed text itself.
		String message = generateErrorMessage(
				Messages.preconditionsFailed(), Collections.emptyList(), null, null,
				Collections.emptyList());
		processInstallationError(message, new PreconditionsFailedException(Messages.preconditionsFailed()));
	}

	private void processCancellationComplete(
			List<String> executedStepsMessages, @Nullable String uncheckedErrorMessage,
			@Nullable String uncheckedRollbackErrorMessage, List<String> notExecutedStepsMessages) {
		// Produces one of four reports: interrupted with an unchecked error, interrupted with
		// steps left undone, interrupted before start, or finished before the interruption took
		// effect.
		StringWriter messageWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(messageWriter);

		if (Strings.emptyToNull(uncheckedErrorMessage) != null) {
			writer.println(Messages.installationInterruptedWithCancel());

			// The rollback message is used whenever it is non-null, otherwise the unchecked error
			// message, and it is printed after the step lists.
			String message = uncheckedRollbackErrorMessage != null ? uncheckedRollbackErrorMessage :
					uncheckedErrorMessage;

			if (!executedStepsMessages.isEmpty()) {
				writer.println(Messages.completedOperations());
				writer.println(PrettyOutputRenderer.asLayoutList(executedStepsMessages));
			}

			if (!notExecutedStepsMessages.isEmpty()) {
				writer.println(Messages.notStartedOperations());
				writer.println(PrettyOutputRenderer.asLayoutList(notExecutedStepsMessages));
			}
			writer.println(message);
		} else {
			// Steps left unexecuted mean the run really was cut short, so the interruption header
			// and both step lists are printed.
			if (!notExecutedStepsMessages.isEmpty()) {
				writer.println(Messages.installationInterrupted());

				if (!executedStepsMessages.isEmpty()) {
					writer.println(Messages.completedOperations());
					writer.println(PrettyOutputRenderer.asLayoutList(executedStepsMessages));
				}

				if (!notExecutedStepsMessages.isEmpty()) {
					writer.println(Messages.notStartedOperations());
					writer.println(PrettyOutputRenderer.asLayoutList(notExecutedStepsMessages));
				}
			} else {

				// Here nothing is left unexecuted: with no executed steps either, cancellation
				// came before the start; with executed steps only, e.g. ["Copy files"] and [],
				// everything completed and the tracker's results are shown.
				if (notExecutedStepsMessages.isEmpty() && executedStepsMessages.isEmpty()) {
					writer.println(Messages.installationInterruptionBeforeStart());
				} else {
					writer.println(Messages.installationCompletedBeforeInterruption());
					writer.println(tracker.getInstallationResults());
				}
			}
		}
		// As in onCancellationError, the summary is printed before the cancellation and finished
		// latches are released.
		installationLayout.cancellationEnd(messageWriter.toString());
		writer.close();
		cancellationLatch.countDown();
		installationFinishedLatch.countDown();
	}

	private void outputGeneralFailure(IPreconditionFailure failure) {
		StringBuilder sb = new StringBuilder();
		// Each error is indented by two spaces and ends with the platform line separator; an empty
		// error list sends an empty string to generalMessage.
		failure.getErrors().forEach(str -> sb.append("  ").append(str).append(System.lineSeparator()));

		installationLayout.generalMessage(sb.toString());
	}

	@Nonnull
	private String getDistroDisplayProductName(ProductKey productKey) {
		DistroProductInfo info = cache.getDistroProductInfo(productKey);
		// Falls back to the product id so a name can always be printed when the cache lacks distro
		// info.
		return info == null ? productKey.getId() : info.getDisplayName();
	}

	@Nonnull
	private String getInstalledDisplayProductName(ProductKey productKey) {
		InstalledProductInfo info = cache.getInstalledProductInfo(productKey);
		// Same fallback as the distro lookup, but against installed-product info.
		return info == null ? productKey.getId() : info.getDisplayName();
	}

	@Nullable
	private String getInstalledProductVendor(ProductKey productKey) {
		InstalledProductInfo info = cache.getInstalledProductInfo(productKey);
		// Null here makes onProductUninstallationStarted fail its vendor check.
		return info == null ? null : info.getVendor();
	}

	@Nullable
	private String getInstalledProductCopyright(ProductKey productKey) {
		InstalledProductInfo info = cache.getInstalledProductInfo(productKey);
		return info == null ? null : CopyrightPeriod.toRangeString(info.getCopyrightPeriod());
	}

	@Nullable
	private String getDistroProductVendor(ProductKey productKey) {
		DistroProductInfo info = cache.getDistroProductInfo(productKey);
		// Null when the cache has no distro info for the key.
		return info == null ? null : info.getVendor();
	}

	@Nullable
	private String getDistroProductCopyright(ProductKey productKey) {
		DistroProductInfo info = cache.getDistroProductInfo(productKey);
		// Same rendering as the installed variant, taken from the distro info.
		return info == null ? null : CopyrightPeriod.toRangeString(info.getCopyrightPeriod());
	}

	/**
	 * Returned by getInstallationType overrides to choose between installation and deletion
	 * wording for start, completion and partial completion.
	 */
	protected enum InstallationType {
		INSTALL,
		UNINSTALL;
	}

}
