/**
 * Makes parameters in this package non-null by default unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.cli.commands;

import javax.annotation.ParametersAreNonnullByDefault;
