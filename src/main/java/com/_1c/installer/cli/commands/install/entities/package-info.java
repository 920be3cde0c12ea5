@ParametersAreNonnullByDefault
package com._1c.installer.cli.commands.install.entities;

import javax.annotation.ParametersAreNonnullByDefault;
