/*
 * Declares the localizable messages a query reports when it rejects its input: malformed product
 * or component specs, missing ids, and a missing or invalid distro directory. Each method's
 * DefaultString gives its text, and {0} marks where the argument goes.
 */
package com._1c.installer.cli.commands.query;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

@Localizable
public interface IMessagesList {

	/**
	 * Shared instance built once by LocalizableFactory; callers reach every message through it.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString(
			"Component info is in incorrect format, value: \"{0}\". Syntax for a component to search: componentId[@componentVersion]")
	String incorrectComponentQuerySyntax(String value);

	@DefaultString(
			"Product info is in incorrect format, value: \"{0}\". Syntax for a product to search: productId[@productVersion]")
	String incorrectDistroProductQuerySyntax(String value);

	@DefaultString(
			"Product info is in incorrect format, value: \"{0}\". Syntax for a product to search: "
					+ "productId[@productVersion][:productArch]")
	String incorrectInstalledProductQuerySyntax(String value);

	@DefaultString("Product ID is not set.")
	String emptyProductId();

	@DefaultString("Component ID is not set.")
	String emptyComponentId();

	@DefaultString("Directory \"{0}\" is not distro directory.")
	String notDistroDirectory(Path directory);

	@DefaultString("Not specified value for parameter \"--source\".")
	String noDistroDirectory();
}
