/**
 * Treats every parameter in this package as non-null unless it is marked otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.cli.commands.support;

import javax.annotation.ParametersAreNonnullByDefault;
