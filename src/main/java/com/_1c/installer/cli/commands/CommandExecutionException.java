package com._1c.installer.cli.commands;

/**
 * Failure while a command is executed.
 */
public class CommandExecutionException extends CommandException {

	/**
	 * Tests show this kind ends the run with the operation-failed exit code, not the preparation
	 * one.
	 */
	public CommandExecutionException(String message) {
		super(message);
	}

	public CommandExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
