package com._1c.installer.cli.commands;

import com._1c.installer.app.params.InstallerParams;

/**
 * The IRequestFactory interface provides api for creation
 * of request for command execution.
 */
public interface IRequestFactory {

	/**
	 * Creates ICommandRequest to perform the command.
	 * 
	 * @see ICommandRequest
	 * @param params installer parameters
	 * @param commandType type of the command to perform
	 * @return request to perform the command
	 */
	ICommandRequest createCommandRequest(InstallerParams params, CommandType commandType);
}
