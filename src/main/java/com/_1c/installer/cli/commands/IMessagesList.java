/*
 * Declares every user-facing text of the CLI commands as a String-returning method, with its
 * English text in @DefaultString. @Localizable and LocalizableFactory.create turn the interface
 * into the shared Messages instance, which callers static-import and call, e.g.
 * Messages.cannotCancel(). Each text with placeholders has as many numbered slots, from {0}, as
 * its method has parameters.
 */
package com._1c.installer.cli.commands;

import com._1c.chassis.gears.versions.SemanticVersion;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

@Localizable
public interface IMessagesList {

	/**
	 * Interface fields are implicitly public static final, so this instance is built once when the
	 * interface initializes and then shared by every caller.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Installation has been cancelled.")
	String installationInterruptedWithCancel();

	/**
	 * Has the same default text as installationInterruptedWithCancel; the two stay separate
	 * methods with separate keys.
	 */
	@DefaultString("Installation has been cancelled.")
	String installationInterrupted();

	@DefaultString("Following operations have completed:")
	String completedOperations();

	@DefaultString("Following operations have not been started:")
	String notStartedOperations();

	@DefaultString("Installed")
	String installedProductsSubTitle();

	@DefaultString("Uninstalled")
	String uninstalledProductsSubTitle();

	@DefaultString("Not installed in cause of error")
	String notInstalledProductsSubTitle();

	@DefaultString("Not uninstalled in cause of error")
	String notUninstalledProductsSubTitle();

	@DefaultString("Rollback has failed.")
	String errorOnInterruptingInstallationWithCancel();

	@DefaultString("Error while cancelling installation. The 1C:Enterprise Installer application can be closed.")
	String errorOnInterruptingInstallation();

	/**
	 * The step title comes first: a title "Copying files." yields "Copying files. Please await
	 * completion."
	 */
	@DefaultString("{0} Please await completion.")
	String uninterruptibleStep(String stepTitle);

	@DefaultString("The installation has completed despite the cancellation. Close the 1C:Enterprise Installer.")
	String installationCompletedBeforeInterruption();

	@DefaultString("Installation error: \"{0}\".")
	String installationError(String message);

	@DefaultString("The installation has been cancelled before the beginning. Close the 1C:Enterprise Installer.")
	String installationInterruptionBeforeStart();

	@DefaultString("Cancellation request is started to process.")
	String cancellationStarted();

	@DefaultString("Products to uninstall are not specified.")
	String noProductToUninstall();

	@DefaultString("Parameter \"{0}\" is unknown.")
	String unknownParameter(String arg);

	@DefaultString("Product ID is not specified")
	String notSpecifiedProductId();

	@DefaultString("Component ID is not specified")
	String notSpecifiedComponentId();

	/**
	 * The accepted values are written into the text itself, so this message has to change if the
	 * supported set does.
	 */
	@DefaultString("Value \"{0}\" does not correspond to any supported architecture. Possible values: x86, x86_64.")
	String incorrectArch(String arch);

	@DefaultString("Installation file does not exist, path: {0}.")
	String installationFileNotExist(String path);

	/**
	 * The three --source messages take a Path, while most other messages here take Strings.
	 */
	@DefaultString("Parameter \"--source\" indicates to unexisted directory, path: {0}.")
	String sourceNotExist(Path path);

	@DefaultString("Parameter \"--source\" does not indicate to a directory, path: {0}.")
	String sourceIsNotDirectory(Path path);

	@DefaultString("Cannot read from distro directory {0} specified by parameter \"--source\".")
	String sourceCannotRead(Path path);

	@DefaultString("Parameter \"--source\" is not set.")
	String sourceIsNotSet();

	@DefaultString("Path is not correct: {0}.")
	String incorrectPath(String path);

	@DefaultString("Incorrect value: \"{0}\"")
	String incorrectValue(String arg);

	@DefaultString("Unknown command \"{0}\".")
	String unknownCommand(String command);

	/**
	 * Both stdin notices end in a newline, so printing them as they are still ends the line.
	 */
	@DefaultString("Reading from a standard input stream...\n")
	String startReadingStdin();

	@DefaultString("Standard input stream reading finished.\n")
	String finishedReadingStdin();

	// HelpLoader

	@DefaultString("Cannot load command help.")
	String cannotLoadHelp();

	@DefaultString("Installation has been cancelled before the beginning.")
	String installationIsInterruptedBeforeStart();

	// CancellableInstallationCommand

	@DefaultString("Cannot cancel command.")
	String cannotCancel();

	/**
	 * Printed by CancellableInstallationCommand when failed reports remain that are neither
	 * suppressed nor processed.
	 */
	@DefaultString("1C:Enterprise Installer has unprocessed previous failures.")
	String unprocessedPreviousFailuresFound();

	@DefaultString("Cannot list failed reports.")
	String cannotListFailedReports();

	@DefaultString("A list of commands in subsystem \"{0}\":")
	String subsystemHelpTop(String subsystemType);

	@DefaultString("A list of subsystems in subsystem \"{0}\":")
	String subsystemHelpBottom(String subsystemType);

	@DefaultString("Product installation started:")
	String productInstallationStarted();

	/**
	 * {0} takes the product name and {1} the SemanticVersion, giving text of the form name
	 * (version).
	 */
	@DefaultString("{0} ({1})")
	String productVersion(String name, SemanticVersion version);

	@DefaultString("Product installation is completed.")
	String productInstallationCompleted();

	/**
	 * The \n puts the error text on its own line under the headline; the uninstallation error
	 * messages below follow the same pattern.
	 */
	@DefaultString("Product installation is failed.\n{0}")
	String productInstallationError(String errorMsg);

	@DefaultString("Installation is started.")
	String installationStarted();

	@DefaultString("Deletion is started.")
	String deletionStarted();

	@DefaultString("Product uninstallation started:")
	String productUninstallationStarted();

	@DefaultString("Product's components uninstallation started:")
	String componentsUninstallationStarted();

	@DefaultString("Product uninstallation error detected.\n{0}")
	String productUninstallationError(String errorMsg);

	@DefaultString("Product components uninstallation error detected.\n{0}")
	String componentsUninstallationError(String errorMsg);

	@DefaultString("Product uninstallation is completed.")
	String productUninstallationCompleted();

	@DefaultString("Product components uninstallation is completed.")
	String componentsUninstallationCompleted();

	@DefaultString("Installation is completed.")
	String installationCompleted();

	@DefaultString("Some products has been installed with error.")
	String partialInstallationCompleted();

	@DefaultString("Some products has been uninstalled with error.")
	String partialUninstallationCompleted();

	@DefaultString("Deletion is completed.")
	String deletionCompleted();

	/**
	 * In this family the name tells which sections the text has. NoCompleted lacks the completed
	 * lead-in, NoNotStarted lacks the not-started tail, and All has three slots. Each Failure
	 * variant has the same default text as its sibling, and slots are filled by position, not by
	 * parameter name.
	 */
	@DefaultString("{0}\n\nFollowing operations have not been started {1}.")
	String installationInterruptedWithCancelDetailsNoCompleted(final String notStartedProductsLn,
			final String notStartedComponentsLn);

	@DefaultString("{0}\n\nFollowing operations have not started {1}.")
	String installationInterruptedFailureWithCancelDetailsNoCompleted(final String failuresLn,
			final String notStartedProductsLn);

	@DefaultString("Following operations have completed: {0}.\n\n{1}")
	String installationInterruptedWithCancelDetailsNoNotStarted(final String completedProductsLn,
			final String completedComponentsLn);

	@DefaultString("Following operations have completed: {0}.\n\n{1}")
	String installationInterruptedFailureWithCancelDetailsNoNotStarted(final String completedProductsLn,
			final String failuresLn);

	@DefaultString("Following operations have completed: {0}.\n\n{1}\n\nFollowing operations have not started {2}.")
	String installationInterruptedWithCancelDetailsAll(final String categoryDetailsLn, final String failuresLn,
			final String notStartedProductsLn);

	@DefaultString("Following operations have completed: {0}.\n\n{1}\n\nFollowing operations have not started {2}.")
	String installationInterruptedFailureWithCancelDetailsAll(final String categoryDetailsLn, final String failuresLn,
			final String notStartedProductsLn);

	/**
	 * Single-slot variant: only the not-started list, with no completed part and no failure part.
	 */
	@DefaultString("Following operations have not been started {0}.")
	String installationInterruptedDetailsNoCompleted(final String categoryDetailsLn);

	/**
	 * Completed list goes in {0} and not-started list in {1}, with no failure section between
	 * them.
	 */
	@DefaultString("Following operations have completed: {0}.\n\nFollowing operations have not been started {1}.")
	String installationInterruptedDetailsNoUncompleted(final String completedProductsLn,
			final String notStartedProductsLn);

	@DefaultString("Preconditions check failure.")
	String preconditionsFailed();

	/**
	 * Two slots, year then company name, and a trailing newline that ends the line before any
	 * following output.
	 */
	@DefaultString("(c) {0}, {1}. All Rights Reserved.\n")
	String copyright(String copyrightYear, String copyrightCompanyName);

}
