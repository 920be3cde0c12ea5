@ParametersAreNonnullByDefault
package com._1c.installer.cli.commands.query;

import javax.annotation.ParametersAreNonnullByDefault;
