/**
 * Method parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.cli.app;

import javax.annotation.ParametersAreNonnullByDefault;
