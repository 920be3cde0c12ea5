/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.cli.commands.uninstall;

import javax.annotation.ParametersAreNonnullByDefault;
