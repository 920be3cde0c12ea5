/*
 * Holds the three string names of components modes: default, all and custom.
 */
package com._1c.installer.cli.commands;

public final class ComponentsModeConstants {

	public static final String DEFAULT = "default"; //$NON-NLS-1$
	public static final String ALL = "all"; //$NON-NLS-1$
	public static final String CUSTOM = "custom"; //$NON-NLS-1$

	private ComponentsModeConstants() {
		// prevent instantiation
	}
}
