/*
 * Builds help text for a command or a whole subsystem from help files loaded through the injected
 * HelpLoader relative to the concrete command class. Subsystem help is a title, each command's
 * help joined by line separators, then the padded help titles of child subsystems.
 */
package com._1c.installer.cli.commands;

import static java.lang.System.lineSeparator;
import static java.util.stream.Collectors.joining;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Base class for all commands in root and subsystems.
 */
public abstract class AbstractInstallationCommand<Request extends ICommandRequest, Response extends ICommandResponse> implements
		IInstallationCommand<Request, Response> {

	@Inject
	@VisibleForTesting
	protected HelpLoader helpLoader;

	@Nullable
	@Override
	public String help(IHelpCommandRequest request) {
		// A null command asks for subsystem help; the result can be null when no command help is
		// found.
		if (request.getCommand() == null) {
			return generateSubsystemHelp(request);
		}
		return generateCommandHelp(request);
	}

	private String generateSubsystemHelp(IHelpCommandRequest request) {
		String commandHelps = request.getSubsystem().getCommands().stream()
				.map(command -> getCommandHelpFile(request.getSubsystem(), command))
				.map(cmdFile -> helpLoader.help(cmdFile, getClass()))
				.filter(Objects::nonNull)
				.collect(joining(lineSeparator()));

		String subsystemName = request.getSubsystem().getName();
		String bottomHeader = IMessagesList.Messages.subsystemHelpBottom(subsystemName);
		String bottom = request.getSubsystem().getSubsystems().stream()
				.map(this::getSubsystemTitleHelpFile)
				.map(helpFile -> helpLoader.help(helpFile, getClass()))
				.filter(Objects::nonNull)
				.map(help -> PrettyOutputRenderer.ITEM_PAD + help.trim())
				.collect(joining(lineSeparator()));

		StringBuilder builder = new StringBuilder();
		builder.append(IMessagesList.Messages.subsystemHelpTop(subsystemName))
				.append(lineSeparator())
				.append(lineSeparator());
		// Empty sections are left out, so a subsystem without commands or children shows only its
		// title.
		if (!Strings.isNullOrEmpty(commandHelps)) {
			builder.append(commandHelps).append(lineSeparator());
		}
		if (!Strings.isNullOrEmpty(bottom)) {
			builder.append(bottomHeader).append(lineSeparator()).append(bottom);
		}
		return builder.toString();
	}

	private String generateCommandHelp(IHelpCommandRequest request) {
		return helpLoader.help(getCommandHelpFile(request.getSubsystem(), request.getCommand()), getClass());
	}

	/**
	 * For a named subsystem with full path [a, b] and command install the file is a/b/install; for
	 * a null or unnamed subsystem it is just install.
	 */
	private String getCommandHelpFile(@Nullable Subsystem subsystem, String command) {
		if (subsystem != null && subsystem.isNamed()) {
			return String.join("/", subsystem.getFullPath()) + "/" + command;
		}
		return command;
	}

	/**
	 * The title file sits beside the commands, for example a/b/subsystem_title.
	 */
	private String getSubsystemTitleHelpFile(Subsystem subsystem) {
		return String.join("/", subsystem.getFullPath()) + "/subsystem_title";
	}

}
