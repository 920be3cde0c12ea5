@ParametersAreNonnullByDefault
package com._1c.installer.cli.commands.install;

import javax.annotation.ParametersAreNonnullByDefault;
