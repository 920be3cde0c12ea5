/*
 * Holds the application name string shared by the CLI commands.
 */
package com._1c.installer.cli.commands;

public final class CommandConstants {

	public static final String APP_NAME = "1ce-installer-cli"; //$NON-NLS-1$

	private CommandConstants() {
		// prevent instantiation
	}
}
