@ParametersAreNonnullByDefault
package com._1c.installer.cli.commands.install.entities.yaml;

import javax.annotation.ParametersAreNonnullByDefault;
