/*
 * Handles installation precondition failures by printing them and, when the matching command-line
 * switch was requested, restarting the installation with that check waived. Three failure kinds
 * are handled here: a non-empty products home, signature warnings and hardware check failures; any
 * other kind goes to the base listener. Each restart builds a fresh request from the command
 * request through the subclass's copyRequestToBuilder and passes this same listener, so a failure
 * in the restarted run comes back here. Fields keep earlier confirmations and the existing paths,
 * so waiving one check in a later restart does not drop another.
 */
package com._1c.installer.cli.commands;

import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.install.IHardwareValidationFailure;
import com._1c.installer.logic.session.install.IPreconditionFailure;
import com._1c.installer.logic.session.install.IProductsHomeNotEmptyFailure;
import com._1c.installer.logic.session.install.ISignatureValidationFailure;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;

/**
 * Subclasses supply the products to install and the copy of their command request into a builder.
 */
public abstract class AbstractCommandInstallationListener extends BaseInstallationListener {

	/**
	 * These two become true once a restart waiving signature warnings, or hardware checks, has
	 * been started, and are combined with the requested switches whenever a later restart is
	 * built.
	 */
	private boolean ignoreSignatureWarningsConfirmed;
	private boolean ignoreHardwareChecksConfirmed;

	/**
	 * Paths reported by a non-empty products home failure under overwrite; empty until then, and
	 * passed as confirmed deletions in every restart so the signature and hardware branches keep
	 * that confirmation.
	 */
	private Set<Path> existingPaths = Collections.emptySet();

	/**
	 * Command-line switches, fixed after construction, that decide whether each failure kind
	 * restarts or ends with an error.
	 */
	private boolean requestedIgnoreSignatureWarnings;
	private boolean requestedIgnoreHardwareChecks;
	private boolean requestedOverwrite;

	public AbstractCommandInstallationListener(ICommandRequest request, IInstallationManager installationManager,
			IInstallationOutput installationLayout, CountDownLatch installationStartedLatch,
			CountDownLatch installationFinishedLatch, boolean requestedIgnoreSignatureWarnings,
			boolean requestedIgnoreHardwareChecks, boolean requestedOverwrite, InstallationTracker tracker,
			ProductsInfoCache cache, CountDownLatch cancellationLatch) {
		super(request, installationManager, installationLayout, installationStartedLatch, installationFinishedLatch,
				tracker, cache, cancellationLatch);
		// These checks run after the super call, so the base class has already received the
		// arguments; a null here throws IllegalArgumentException. The layout, cache and
		// cancellation latch are not checked here.
		Preconditions.checkArgument(request != null, "request must be not null");
		Preconditions.checkArgument(installationManager != null, "installationManager must be not null");
		Preconditions.checkArgument(installationStartedLatch != null, "installationStartedLatch must be not null");
		Preconditions.checkArgument(installationFinishedLatch != null, "installationFinishedLatch must be not null");
		Preconditions.checkArgument(tracker != null, "tracker must be not null");

		this.requestedIgnoreSignatureWarnings = requestedIgnoreSignatureWarnings;
		this.requestedIgnoreHardwareChecks = requestedIgnoreHardwareChecks;
		this.requestedOverwrite = requestedOverwrite;
	}

	/**
	 * Gathers the installation parameters of the products to install.
	 *
	 * @return all {@link ProductInstallationParams}
	 */
	@Nonnull
	protected abstract List<ProductInstallationParams> gatherProductInstallationParams();

	/**
	 * Copies the command request into the installation request builder, used to restart the installation
	 *
	 * @param request the command request to copy from
	 * @param builder the builder to copy into
	 */
	protected abstract void copyRequestToBuilder(ICommandRequest request, InstallationActionRequest.Builder builder);

	@Override
	public void onPreconditionsFailed(IPreconditionFailure failure) {
		// Each known failure kind prints its details first, then either restarts with the check
		// waived when its switch was requested or reports an installation error.
		if (failure instanceof IProductsHomeNotEmptyFailure) {
			// no overwrite -> outputs directories and installation error
			// with overwrite -> outputs directories and restart installation
			if (requestedOverwrite) {
				outputProductsHomeNotEmptyFailure((IProductsHomeNotEmptyFailure) failure, true);

				InstallationActionRequest.Builder builder = InstallationActionRequest.builder();

				copyRequestToBuilder(request, builder);

				existingPaths = ((IProductsHomeNotEmptyFailure) failure).getExistingPaths();
				// Confirming exactly the reported paths lets the restarted run delete them; the
				// other two flags keep any ignore already requested or confirmed.
				builder.confirmDirectoriesDeletion(existingPaths);
				builder.setIgnoreSignatureWarnings(ignoreSignatureWarningsConfirmed || requestedIgnoreSignatureWarnings);
				builder.setIgnoreHardwareChecks(ignoreHardwareChecksConfirmed || requestedIgnoreHardwareChecks);

				InstallationActionRequest req = builder.build();
				installationManager.startInstallation(req, this);
			} else {
				outputProductsHomeNotEmptyFailure((IProductsHomeNotEmptyFailure) failure, false);
				onInstallationErrorInner();
			}
		} else if (failure instanceof ISignatureValidationFailure) {
			// no ignoreSignatureWarnings -> output errors and installation error
			// with ignoreSignatureWarnings -> output errors and restart installation
			List<ProductInstallationParams> toInstall = gatherProductInstallationParams();

			SignatureWarningsTextGenerator generator = new SignatureWarningsTextGenerator();

			// The generator collects text on signature validation for the products being
			// installed; it is filled here and read back by outputSignatureValidationFailure.
			installationManager.currentSession().distro()
					.signatureValidationDetails(Sets.newHashSet(toInstall), Collections.emptySet(), generator);

			if (requestedIgnoreSignatureWarnings) {
				outputSignatureValidationFailure(generator);
				InstallationActionRequest.Builder builder = InstallationActionRequest.builder();
				copyRequestToBuilder(request, builder);
				builder.setIgnoreSignatureWarnings(true);
				builder.confirmDirectoriesDeletion(existingPaths);
				builder.setIgnoreHardwareChecks(ignoreHardwareChecksConfirmed || requestedIgnoreHardwareChecks);
				// Recorded before the restart, so a later restart from another failure kind keeps
				// ignoring signature warnings.
				ignoreSignatureWarningsConfirmed = true;
				InstallationActionRequest req = builder.build();
				installationManager.startInstallation(req, this);
			} else {
				outputSignatureValidationFailure(generator);
				onInstallationErrorInner();
			}
		} else if (failure instanceof IHardwareValidationFailure) {
			// no ignoreHardwareChecks -> outputs errors and installation error
			// with ignoreHardwareChecks -> outputs errors and restart installation
			if (requestedIgnoreHardwareChecks) {
				outputHardwareCheckFailure((IHardwareValidationFailure) failure);
				InstallationActionRequest.Builder builder = InstallationActionRequest.builder();
				copyRequestToBuilder(request, builder);
				builder.setIgnoreHardwareChecks(true);
				builder.confirmDirectoriesDeletion(existingPaths);
				builder.setIgnoreSignatureWarnings(ignoreSignatureWarningsConfirmed || requestedIgnoreSignatureWarnings);
				// As in the signature branch, recorded so later restarts keep ignoring hardware
				// checks.
				ignoreHardwareChecksConfirmed = true;
				InstallationActionRequest req = builder.build();
				installationManager.startInstallation(req, this);
			} else {
				outputHardwareCheckFailure((IHardwareValidationFailure) failure);
				onInstallationErrorInner();
			}
		} else {
			// Failures of other kinds are left to the base listener.
			super.onPreconditionsFailed(failure);
		}
	}

	/**
	 * Prints the header, one item line per reported error, a blank line and the note about the
	 * --ignore-hardware-checks switch; the note is printed even when the switch was given.
	 */
	private void outputHardwareCheckFailure(IHardwareValidationFailure failure) {
		StringBuilder sb = new StringBuilder();
		sb.append(IMessagesList.Messages.hasHardwareWarnings()).append(System.lineSeparator());

		failure.getErrors().forEach(
				m -> sb.append(PrettyOutputRenderer.startItem(m)).append(System.lineSeparator()));
		sb.append(System.lineSeparator()).append(IMessagesList.Messages.ignoreHardwareChecksParamNote())
				.append(System.lineSeparator());
		installationLayout.generalMessage(sb.toString());
	}


	/**
	 * withDeletion picks the header: with overwrite the paths are announced as to be removed,
	 * otherwise they are listed and followed by a note about --overwrite.
	 */
	private void outputProductsHomeNotEmptyFailure(IProductsHomeNotEmptyFailure failure, boolean withDeletion) {
		StringBuilder sb = new StringBuilder();
		String mes = withDeletion ? IMessagesList.Messages.productsHomeContainsFilesDelete()
				: IMessagesList.Messages.productsHomeContainsFilesNoDelete();
		sb.append(mes).append(System.lineSeparator());
		failure.getExistingPaths()
				.forEach(path -> sb.append(PrettyOutputRenderer.startItem(path))
						.append(System.lineSeparator()));
		if (!withDeletion) {
			sb.append(System.lineSeparator()).append(IMessagesList.Messages.overwriteParamNote())
					.append(System.lineSeparator());
		}

		installationLayout.generalMessage(sb.toString());
	}

	/**
	 * Prints the header, the generator's collected text and a blank line, then either the
	 * user-confirmation line when signature warnings are to be ignored or the note about the
	 * --ignore-signature-warnings switch.
	 */
	private void outputSignatureValidationFailure(SignatureWarningsTextGenerator generator) {
		StringBuilder sb = new StringBuilder();

		sb.append(IMessagesList.Messages.hasSignatureWarnings())
				.append(System.lineSeparator())
				.append(generator.getText())
				.append(System.lineSeparator());

		sb.append(System.lineSeparator());

		if (requestedIgnoreSignatureWarnings) {
			sb.append(IMessagesList.Messages.logUserConfirmation());
		} else {
			sb.append(IMessagesList.Messages.ignoreSignatureWarningsParamNote());
		}
		sb.append(System.lineSeparator());
		installationLayout.generalMessage(sb.toString());
	}

	@Localizable
	interface IMessagesList {
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("These files or directories exists:")
		String productsHomeContainsFilesNoDelete();

		@DefaultString("These files or directories exists and will be removed during installation:")
		String productsHomeContainsFilesDelete();

		@DefaultString("To delete existing files and directories use parameter \"--overwrite\".")
		String overwriteParamNote();

		@DefaultString("There are signature warnings:")
		String hasSignatureWarnings();

		@DefaultString("Signature warnings will be ignored if parameter \"--ignore-signature-warnings\" is set.")
		String ignoreSignatureWarningsParamNote();

		@DefaultString("User confirmed installation regardless of the signature validation warnings.")
		String logUserConfirmation();

		@DefaultString("Your computer does not meet minimum hardware requirements:")
		String hasHardwareWarnings();

		@DefaultString("Hardware checks will be ignored if parameter \"--ignore-hardware-checks\" is set.")
		String ignoreHardwareChecksParamNote();
	}
}
