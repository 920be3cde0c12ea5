package com._1c.installer.cli.commands;

import javax.annotation.Nullable;

/**
 * Interface which has to be implemented by some command request to organize
 * help operation.
 *
 */
public interface IHelpCommandRequest extends ICommandRequest {

	/**
	 * Must return type of subsystem for that help will be shown.
	 *
	 * @return type of the subsystem for which help will be shown
	 */
	Subsystem getSubsystem();

	/**
	 * Must return type of command for that help will be shown.<br>
	 * May return null.
	 *
	 * @return type of the command for which help will be shown
	 */
	@Nullable
	String getCommand();
}
