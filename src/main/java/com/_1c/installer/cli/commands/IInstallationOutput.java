/*
 * Callbacks that render installation progress: messages for the whole run, for each product,
 * progress percent and status, cancellation stages and errors. Both error methods accept a null
 * Throwable when there is no exception.
 */
package com._1c.installer.cli.commands;

import javax.annotation.Nullable;

public interface IInstallationOutput {
	void generalMessage(String message);

	void installationBegin(String message);

	void installationEnd(String message);

	void productInstallationBegin(String message);

	void productInstallationDetail(String detail);

	void productInstallationEnd(String message);

	void productInstallationError(String message, @Nullable Throwable e);

	void productProgressUpdate(double percent);

	void productStatusUpdate(String status);

	void cancellationNotPossible(String message);

	void cancellationBegin(String message);

	void cancellationEnd(String message);

	void cancellationError(String message);

	void installationError(String message, @Nullable Throwable e);

}
