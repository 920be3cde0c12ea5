/*
 * Loads command help text from classpath resources placed next to a given class. It picks the
 * resource by the injected locale's language, falls back to English, and returns the whole
 * resource as UTF-8 text or throws CommandExecutionException.
 */
package com._1c.installer.cli.commands;

import static com._1c.installer.cli.commands.IMessagesList.Messages;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Utility class for loading help from resources.
 *
 */
public final class HelpLoader {

	@Inject
	@Named("InstallerLocale") //$NON-NLS-1$
	@VisibleForTesting
	Locale locale;

	@Nullable
	public String help(Class<?> clazz) {
		// Class.getResource with a relative name resolves in clazz's package; for example,
		// language ru looks for help_ru there, then help_en.
		URL url = clazz.getResource("help_" + locale.getLanguage()); //$NON-NLS-1$
		if (url == null) {
			url = clazz.getResource("help_en"); //$NON-NLS-1$
		}
		if (url == null) {
			throw new CommandExecutionException(Messages.cannotLoadHelp());
		}
		try {
			return Resources.toString(url, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new CommandExecutionException(Messages.cannotLoadHelp(), e);
		}
	}

	@Nullable
	public String help(String name, Class<?> clazz) {
		// Same lookup with a prefix: name install gives install_help_ru, then install_help_en.
		URL url = clazz.getResource(name + "_help_" + locale.getLanguage()); //$NON-NLS-1$
		if (url == null) {
			url = clazz.getResource(name + "_help_en"); //$NON-NLS-1$
		}
		if (url == null) {
			throw new CommandExecutionException(Messages.cannotLoadHelp());
		}
		try {
			return Resources.toString(url, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new CommandExecutionException(Messages.cannotLoadHelp(), e);
		}
	}

}
