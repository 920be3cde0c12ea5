package com._1c.installer.cli.commands;

/**
 * Base of the failures a command reports; unchecked, so it may be thrown from any step.
 */
public class CommandException extends RuntimeException {

	public CommandException(String message) {
		// Use this form only when no underlying error exists to keep as the cause.
		super(message);
	}

	/**
	 * Keeps the cause, so its stack trace stays attached to this failure.
	 */
	public CommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
