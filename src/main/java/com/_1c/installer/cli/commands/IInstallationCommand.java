package com._1c.installer.cli.commands;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contract between the shell and a command. cancel may be called from another thread while execute
 * is running.
 */
public interface IInstallationCommand<Request extends ICommandRequest, Response extends ICommandResponse> {

	/**
	 * Interface method must be implemented for any installation command.<br>
	 * Method executes installation and returns installation result.
	 *
	 * @return installation's result that will be shown to user
	 */
	@Nonnull
	Response execute(@Nonnull Request request) throws CommandException;

	/**
	 * Interface method must be implemented for any cancellable installation
	 * command.<br>
	 * Must be implemented as no-op for any non-cancellable command.<br>
	 * Method interrupts current installation
	 */
	void cancel() throws CommandCancellationException;

	/**
	 * Interface method must be implemented for any installation command.<br>
	 * Method sets listener on some events of the command.<br>
	 * The most important event is the command execution finished event.<br>
	 * The shell can treat that the event as possibility to finish execution
	 * itself.
	 *
	 * @param executionListener event handler
	 */
	void setExecutionListener(ICommandExecutionListener executionListener);

	/**
	 * Interface method must be implemented for any installation command.<br>
	 * Method gets command's help as {@link String}.
	 *
	 * @return concrete command's help
	 */
	@Nullable
	String help(@Nullable IHelpCommandRequest request);

	/**
	 * Interface method must be implemented for any installation command.<br>
	 * Method returns <code>true</code> if an installation session has to be opened
	 * for the command.<br>
	 * Method returns <code>false</code> if the command does not use the
	 * installation session.
	 *
	 * @return <code>true</code> if a session has to be opened for the command,
	 *         <code>false</code> otherwise
	 */
	boolean isSessionRequired();
}
