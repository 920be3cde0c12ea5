/*
 * Immutable holder of the subsystem and the optional command name that a help request targets;
 * both are returned exactly as passed, and command may be null.
 */
package com._1c.installer.cli.commands;

import javax.annotation.Nullable;

public class HelpCommandRequest implements IHelpCommandRequest {

	private final Subsystem subsystem;
	private final String command;

	public HelpCommandRequest(Subsystem subsystem, @Nullable String command) {
		this.subsystem = subsystem;
		this.command = command;
	}

	@Override
	public Subsystem getSubsystem() {
		return subsystem;
	}

	@Override
	@Nullable
	public String getCommand() {
		return command;
	}

}
