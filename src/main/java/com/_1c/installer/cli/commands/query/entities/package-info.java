@ParametersAreNonnullByDefault
package com._1c.installer.cli.commands.query.entities;

import javax.annotation.ParametersAreNonnullByDefault;
