/*
 * Declares the localizable messages used by the uninstall command, each with an English default
 * text.
 */
package com._1c.installer.cli.commands.uninstall;

import com._1c.installer.cli.commands.uninstall.entities.UninstallComponent;
import com._1c.packaging.model.shared.ProductKey;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
public interface IMessagesList
{
	/**
	 * Shared instance created by LocalizableFactory; each method returns its message with the
	 * placeholders {0}, {1} and so on filled from the arguments by position.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Cannot read installation file, path: {0}.")
	String cannotReadUninstallationFile(String path);

	@DefaultString("Cannot read uninstallation data from standard input stream.")
	String cannotReadUninstallationDataFromStdin();

	@DefaultString("Product info is in incorrect format, value: \"{0}\". Correct format is productId[@productVersion][:productArch].")
	String incorrectProductUninstallSyntax(String product);

	@DefaultString("Component info is in incorrect format, value: \"{0}\".")
	String incorrectComponentUninstallSyntax(String component);

	@DefaultString("Installation has been cancelled.")
	String installationIsInterrupted();

	/**
	 * These four not-found variants are chosen by UninstallCommand according to which of version
	 * and arch are non-null.
	 */
	@DefaultString("Not found installed product, ID: \"{0}\", version: \"{1}\", arch: \"{2}\".")
	String notFoundInstalledProductVersionArch(String productId, String version, String arch);

	@DefaultString("Not found installed product, ID: \"{0}\", version: \"{1}\".")
	String notFoundInstalledProductVersion(String productId, String version);

	@DefaultString("Not found installed product, ID: \"{0}\", arch: \"{1}\".")
	String notFoundInstalledProductArch(String productId, String arch);

	@DefaultString("Not found installed product, ID: \"{0}\".")
	String notFoundInstalledProduct(String productId);

	/**
	 * Takes the key and component objects themselves rather than preformatted strings.
	 */
	@DefaultString("Component does not correspond to any installed product components, productKey: {0}, component: {1}.")
	String noCorrespondenceToComponent(ProductKey productKey, UninstallComponent component);

	@DefaultString("Product {0} ({1}) cannot be uninstalled by current 1C:Enterprise Installer. " +
		"Use latest 1C:Enterprise Installer for product uninstallation.")
	String cannotUninstallProduct(String productName, ProductKey productKey);
}
