/*
 * Enumerates the CLI command kinds, each paired with the word typed on the command line.
 */
package com._1c.installer.cli.commands;

import com.google.common.base.Preconditions;

import java.util.Optional;

public enum CommandType {

	UNINSTALL("uninstall"), //$NON-NLS-1$
	INSTALL("install"), //$NON-NLS-1$
	QUERY("query"), //$NON-NLS-1$
	SUPPORT("support") //$NON-NLS-1$
	;

	private final String value;

	private CommandType(String value) {
		this.value = value;
	}

	/**
	 * Matches exactly and case-sensitively, so "Install" or " install" give empty; null fails
	 * checkArgument with IllegalArgumentException.
	 */
	public static Optional<CommandType> fromString(String commandType) {
		Preconditions.checkArgument(commandType != null, "commandType must be not null"); //$NON-NLS-1$
		switch(commandType) {
			case "uninstall": //$NON-NLS-1$
				return Optional.of(UNINSTALL);
			case "install": //$NON-NLS-1$
				return Optional.of(INSTALL);
			case "query": //$NON-NLS-1$
				return Optional.of(QUERY);
			case "support": //$NON-NLS-1$
				return Optional.of(SUPPORT);
			default:
				return Optional.empty();
		}
	}

	/**
	 * Returns the same word fromString accepts, so fromString(t.value()) yields t for every
	 * constant.
	 */
	public String value() {
		return value;
	}
}
