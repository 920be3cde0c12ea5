package com._1c.installer.cli.commands;

/**
 * Failure to convert data between YAML and objects.
 */
public class ConversionException extends CommandException {

	public ConversionException(String message) {
		super(message);
	}

	/**
	 * Pass the underlying parse or mapping error as the cause to keep its trace.
	 */
	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
