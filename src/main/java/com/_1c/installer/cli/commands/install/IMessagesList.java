/*
 * Declares the localized message texts of the install command as interface methods. Each method's
 * @DefaultString is the default pattern, and the arguments fill its numbered placeholders in
 * order, so {0} takes the first argument and {1} the second. Callers do not implement the
 * interface; they call methods on the shared Messages instance, for example
 * Messages.emptyProductId(), and use the returned text mostly as ParseException messages.
 */
package com._1c.installer.cli.commands.install;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.ProductKey;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

@Localizable
public interface IMessagesList
{

	/**
	 * Single instance that LocalizableFactory creates from this interface; as an interface field
	 * it is implicitly public, static and final.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
		
	/**
	 * Receives the raw entry that failed to split; the parser raises it when a component entry
	 * contains more than one '@', such as "c@1@2".
	 */
	@DefaultString("Component info is in incorrect format, value: \"{0}\". Syntax for a component to install: componentId[@componentVersion]")
	String incorrectComponentInstallSyntax(String componentInfo);
	
	/**
	 * Product counterpart of the component syntax message, raised for entries such as "p@1@2".
	 */
	@DefaultString("Product info is in incorrect format, value: \"{0}\". Syntax for a product to install: productId[@productVersion]")
	String incorrectProductInstallSyntax(String productInfo);
	
	@DefaultString("Product ID is not set.")
	String emptyProductId();
	
	@DefaultString("Component ID is not set.")
	String emptyComponentId();
	
	@DefaultString("Cannot read installation file, path: {0}.")
	String cannotReadInstallationFile(String path);
	
	@DefaultString("Cannot read installation data from standard input stream.")
	String cannotReadInstallationDataFromStdin();
	
	/**
	 * {0} is the id of the YAML product whose user has a null or empty username.
	 */
	@DefaultString("Installation file has no username for product, product ID: \"{0}\".")
	String installationFileHasNoUsername(String productId);
	
	@DefaultString("Installation has been cancelled.")
	String installationIsInterrupted();
	
	@DefaultString("The product does not need a user but the installation file specifies the user for the product, ID: \"{0}\".")
	String specifiedUserForSkip(ProductKey productKey);
	
	@DefaultString("Component is not found in product, productId: \"{0}\", ID: \"{1}\", version: \"{2}\".")
	String componentNotFoundIdVersion(String productId, String componentId, String componentVersion);
	
	@DefaultString("Component is not found in product, productId: \"{0}\", ID: \"{1}\".")
	String componentNotFoundId(String productId, String componentId);
	
	@DefaultString("Product is not found, ID: \"{0}\", version: \"{1}\".")
	String productNotFoundIdVersion(String productId, String productVersion);
	
	@DefaultString("Product is not found, ID: \"{0}\".")
	String productNotFoundId(String productId);
	
	/**
	 * {1} comes after a line break, so it can hold several lines of component text.
	 */
	@DefaultString("Missing mandatory components for product, productKey: \"{0}\", missing components:\n{1}.")
	String missingComponents(ProductKey productKey, String components);
	
	@DefaultString("Component ID: \"{0}\", component version: \"{1}\".")
	String component(String componentId, SemanticVersion componentVersion);
	
	@DefaultString("Installation is not required because all specified products and its components are already installed.")
	String allProductsAndComponentsInstalled();
	
	@DefaultString("Products for installation are not selected.")
	String productsToInstallNotSelected();
	
	@DefaultString("Value of a parameter \"--source\" does not indicate to a distro directory, path: {0}.")
	String notDistroDirectory(Path dir);
	
	@DefaultString("Parameter \"--source\" is not set.")
	String sourceDirectoryIsNotSet();
	
	@DefaultString("Useful links from installed products:")
	String installedProductLinks();
	
	@DefaultString("Distro architecture \"{0}\" differs from product architecture \"{1}\" of product \"{2}\".")
	String distroArchDifferProduct(String distroArch, String productArch, String productId);
	
	/**
	 * Four placeholders, in order: product name, product key, required installer version and
	 * current installer version.
	 */
	@DefaultString("Product {0} ({1}) can be installed by 1C:Enterprise Installer with version equal or higher than {2}. Current 1C:Enterprise Installer version is {3}.")
	String wrongInstallerVersion(String productName, ProductKey productKey, SemanticVersion requiredVersion, SemanticVersion currentVersion);
}
