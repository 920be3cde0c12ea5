/*
 * Exception for a bad command, a kind of pre-execution command exception.
 */
package com._1c.installer.cli.commands;

public class BadCommandException extends PreExecutionCommandException {
	public BadCommandException(String message) {
		super(message);
	}
}
