package com._1c.installer.cli.commands;

import com._1c.installer.cli.commands.helpers.ParametersParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public abstract class AbstractRequestParser implements IRequestParser {
	private static final String HELP_PARAM = "help";
	private static final Map<String, ParametersParser.ParameterValueInfo> HELP_PARAMS_MAP;

	static {
		HELP_PARAMS_MAP = new HashMap<>();
		HELP_PARAMS_MAP.put("--verbose",
				new ParametersParser.ParameterValueInfo(true, ParametersParser.ParamType.OTHER));
	}

	/**
	 * Parse request about command help, and returns corresponding HelpCommandRequest
	 *
	 * @param rootSubsystem root subsystem with command tree
	 * @param args command line parameters
	 * @return help command request or Optional.empty() if request is not for command help (for regular commands)
	 */
	protected Optional<IHelpCommandRequest> getHelpCommandRequest(Subsystem rootSubsystem, String[] args) {
		// Strips the --verbose option first so it does not count as a command word.
		String[] cmdArgs = skipCommonParams(args);
		if (cmdArgs.length == 0) { //console args empty
			return Optional.empty();
		}

		String command = null;
		Subsystem subsystem = rootSubsystem;
		int i;

		// Walks nested subsystems until a command or help word is found; any other word means this
		// is not a help request.
		for (i = 0; i < cmdArgs.length; i++) {
			Optional<Subsystem> subsystemOpt = subsystem.getSubsystem(cmdArgs[i]);
			boolean hasCommand = subsystem.hasCommand(cmdArgs[i]);
			if (!(subsystemOpt.isPresent() || hasCommand || isHelpParam(cmdArgs[i]))) {
				return Optional.empty();
			}

			if (subsystemOpt.isPresent()) {
				subsystem = subsystemOpt.get();
			} else {
				if (!isHelpParam(cmdArgs[i])) { //a help parameter is not a command name
					command = cmdArgs[i];
				}
				break;
			}
		}

		// Only subsystem names, optionally followed by a help word, form a subsystem help request.
		if (command == null) { // subsys help request
			return Optional.of(new HelpCommandRequest(subsystem, null));
		}

		// A command is a help request only when a help word directly follows it, e.g. "install
		// --help".
		if (i < cmdArgs.length - 1 && isHelpParam(cmdArgs[i + 1])) { // was request for a command
			return Optional.of(new HelpCommandRequest(subsystem, command));
		}
		return Optional.empty();
	}

	private boolean isHelpParam(String arg) {
		// Matching ignores case except for "/?".
		return arg.equalsIgnoreCase(HELP_PARAM) || arg.equalsIgnoreCase("-help") || arg.equalsIgnoreCase("--help")
				|| arg.equalsIgnoreCase("-h") || arg.equals("/?");
	}


	private String[] skipCommonParams(String[] args) {
		ParametersParser.ParseResult result = new ParametersParser().parseBySpecification(args, HELP_PARAMS_MAP);
		// A malformed common option stops parsing with its error text.
		if (result.isError()) {
			throw new ParseException(result.getErrorText());
		}
		return result.getTailArgs();
	}

}
