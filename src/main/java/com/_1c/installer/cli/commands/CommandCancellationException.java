package com._1c.installer.cli.commands;

/**
 * The constructor that takes a cause marks a cancellation failure; the one that takes only a
 * message marks a plain cancellation.
 */
public class CommandCancellationException extends CommandException {

	private final boolean isCancellationFailure;

	public CommandCancellationException(String message, Throwable cause) {
		super(message, cause);
		this.isCancellationFailure = true;
	}

	public CommandCancellationException(String message) {
		super(message);
		isCancellationFailure = false;
	}

	/**
	 * Reports whether this exception concerns a cancellation failure.
	 *
	 * @return {@code true} if it is about cancellation failure, {@code false}
	 *         otherwise
	 */
	public boolean isCancellationFailure() {
		return isCancellationFailure;
	}

}
