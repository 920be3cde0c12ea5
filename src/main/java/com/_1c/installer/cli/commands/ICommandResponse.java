package com._1c.installer.cli.commands;

import java.util.List;

/**
 * Represents response of calling a command
 *
 */
public interface ICommandResponse {

	/**
	 * Return list of exceptions that have been occurred during the execution of
	 * request.<br>
	 * List must not be null.
	 *
	 * @return list of exceptions that have been occurred during the execution of
	 *         request.
	 */
	public List<CommandException> getExceptions();
}
