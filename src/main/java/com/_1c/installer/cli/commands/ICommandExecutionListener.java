package com._1c.installer.cli.commands;

/**
 * Represents handler of some command execution event.
 *
 */
public interface ICommandExecutionListener {

	/**
	 * Notify execution started event handler.
	 */
	void commandExecutionStarted();

	/**
	 * Notify execution finished event handler.
	 */
	void commandExecutionFinished();
}
