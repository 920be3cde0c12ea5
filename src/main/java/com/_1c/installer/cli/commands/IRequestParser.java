package com._1c.installer.cli.commands;

/**
 * Turns raw command line arguments into a request, or throws ParseException when they are invalid.
 */
public interface IRequestParser {

	/**
	 * Parse input array of arguments to installation
	 * request.
	 */
	ICommandRequest parse(String[] args) throws ParseException;
}
