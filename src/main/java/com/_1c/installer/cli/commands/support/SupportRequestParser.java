/*
 * Turns the command-line words of the support command into a SupportRequest. A help request for
 * the subsystem tree is returned first if one is found. Otherwise the first word after the command
 * selects either a top-level clean or a failures action (suppress, list, clean or export). Only
 * export accepts options, --directory and --exclude-memory-dumps. Any word left unconsumed causes
 * a ParseException.
 */
package com._1c.installer.cli.commands.support;

import com._1c.installer.cli.commands.AbstractRequestParser;
import com._1c.installer.cli.commands.CommandType;
import com._1c.installer.cli.commands.ICommandRequest;
import com._1c.installer.cli.commands.IHelpCommandRequest;
import com._1c.installer.cli.commands.IRequestParser;
import com._1c.installer.cli.commands.ParseException;
import com._1c.installer.cli.commands.Subsystem;
import com._1c.installer.cli.commands.helpers.ParametersParser;
import com._1c.installer.cli.commands.helpers.ParametersUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

public class SupportRequestParser extends AbstractRequestParser implements IRequestParser
{
	/**
	 * Subsystem tree used only for help lookup: the root holds support, which holds failures with
	 * its four actions, and clean appears at both the root and support levels.
	 */
	private static final Subsystem ROOT_SUBSYSTEM;
	private static final Subsystem FAILURES_SUBSYSTEM;
	public static final Subsystem SUPPORT_SUBSYSTEM;

	private static final String EXCLUDE_MEMORY_DUMPS = "--exclude-memory-dumps";
	private static final String DIRECTORY = "--directory";
	private static final String FAILURES = "failures";
	private static final String LIST = "list";
	private static final String EXPORT = "export";
	private static final String SUPPRESS = "suppress";
	private static final String CLEAN = "clean";
	/**
	 * Option specification for failures export: --exclude-memory-dumps is registered as BOOLEAN
	 * and --directory as OTHER, with differing first flags.
	 */
	private static final Map<String, ParametersParser.ParameterValueInfo> EXPORT_COMMON_PARAMS_MAP = new HashMap<>();

	static
	{
		EXPORT_COMMON_PARAMS_MAP.put(EXCLUDE_MEMORY_DUMPS,
			new ParametersParser.ParameterValueInfo(false, ParametersParser.ParamType.BOOLEAN));
		EXPORT_COMMON_PARAMS_MAP.put(DIRECTORY,
			new ParametersParser.ParameterValueInfo(true, ParametersParser.ParamType.OTHER));

		FAILURES_SUBSYSTEM = new Subsystem(FAILURES,
			Collections.emptyList(),
			ImmutableList.of(SUPPRESS, LIST, CLEAN, EXPORT));

		SUPPORT_SUBSYSTEM = new Subsystem(CommandType.SUPPORT.value(),
			ImmutableList.of(FAILURES_SUBSYSTEM),
			ImmutableList.of(CLEAN));

		ROOT_SUBSYSTEM = new Subsystem(ImmutableList.of(SUPPORT_SUBSYSTEM), ImmutableList.of(CLEAN));
	}

	@Override
	public ICommandRequest parse(String[] cmdArgs) throws ParseException
	{

		// Help is checked against the whole tree before anything else, so a help form of any
		// subcommand short-circuits normal parsing.
		Optional<IHelpCommandRequest> helpRequestOpt = getHelpCommandRequest(ROOT_SUBSYSTEM, cmdArgs);
		//noinspection Java8OptionalGet
		if (helpRequestOpt.isPresent()) return helpRequestOpt.get();

		// Skips cmdArgs[0], so args[0] is the first word after it; for example, [support,
		// failures, list] becomes [failures, list].
		String[] args = Arrays.copyOfRange(cmdArgs, 1, cmdArgs.length);

		if (args.length == 0)
		{
			// The unqualified IMessagesList resolves to the interface in this package. The fully
			// qualified one on the next check is the shared command message list.
			throw new ParseException(IMessagesList.Messages.noParams());
		}

		// Words are matched ignoring case, so CLEAN and Failures are both accepted.
		if (!CLEAN.equalsIgnoreCase(args[0]) && !FAILURES.equalsIgnoreCase(args[0]))
		{
			throw new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.unknownParameter(args[0]));
		}

		SupportRequest.Builder builder = SupportRequest.builder();

		if (CLEAN.equalsIgnoreCase(args[0]))
		{
			args = Arrays.copyOfRange(args, 1, args.length);
			builder.setAction(SupportAction.CLEAN);
		}
		else
		{
			args = Arrays.copyOfRange(args, 1, args.length);
			if (args.length == 0)
			{
				throw new ParseException(IMessagesList.Messages.noActionForFailures());
			}

			if (SUPPRESS.equalsIgnoreCase(args[0]))
			{
				args = Arrays.copyOfRange(args, 1, args.length);
				builder.setAction(SupportAction.FAILURES_SUPPRESS);
				// Suppress, list and clean are parsed against an empty specification, and args is
				// not replaced by the tail. For example, [list, foo] leaves [foo] in args, and the
				// final check rejects foo unless the parser has already reported an error.
				ParametersParser.ParseResult result = new ParametersParser().parseBySpecification(args, Maps.newHashMap());
				if (result.isError())
				{
					throw new ParseException(result.getErrorText());
				}

			}
			else if (LIST.equalsIgnoreCase(args[0]))
			{
				args = Arrays.copyOfRange(args, 1, args.length);
				builder.setAction(SupportAction.FAILURES_LIST);
				ParametersParser.ParseResult result = new ParametersParser().parseBySpecification(args, Maps.newHashMap());
				if (result.isError())
				{
					throw new ParseException(result.getErrorText());
				}

			}
			else if (CLEAN.equalsIgnoreCase(args[0]))
			{
				args = Arrays.copyOfRange(args, 1, args.length);
				builder.setAction(SupportAction.FAILURES_CLEAN);
				ParametersParser.ParseResult result = new ParametersParser().parseBySpecification(args, Maps.newHashMap());
				if (result.isError())
				{
					throw new ParseException(result.getErrorText());
				}
			}
			else if (EXPORT.equalsIgnoreCase(args[0]))
			{
				builder.setAction(SupportAction.FAILURES_EXPORT);
				// Export re-slices the original cmdArgs after the position reported for the export
				// word, rather than reusing args.
				int idx = ParametersUtils.getParameterIndex(cmdArgs, EXPORT);
				args = Arrays.copyOfRange(cmdArgs, idx + 1, cmdArgs.length);

				ParametersParser.ParseResult result =
					new ParametersParser().parseBySpecification(args, EXPORT_COMMON_PARAMS_MAP);
				if (result.isError())
				{
					throw new ParseException(result.getErrorText());
				}

				Map<String, String> paramsMap = result.getParsedParams();
				// Without --directory the dump path defaults to ".", a relative path.
				if (paramsMap.containsKey(DIRECTORY))
				{
					setDumpFailuresPath(builder, result.getParsedParams().get(DIRECTORY));
				}
				else
				{
					setDumpFailuresPath(builder, ".");
				}

				if (paramsMap.containsKey(EXCLUDE_MEMORY_DUMPS))
				{
					// A bare --exclude-memory-dumps with no value reaches getBoolean as null and
					// counts as true.
					builder.setExcludeMemoryDumps(getBoolean(paramsMap.get(EXCLUDE_MEMORY_DUMPS)));
				}
				// Only export replaces args with the parser's tail, so words after the recognised
				// options are rejected by the check below.
				args = result.getTailArgs();
			}
			else
			{
				// An unrecognised word after failures is reported with the no-parameters message,
				// not as an unknown parameter.
				throw new ParseException(IMessagesList.Messages.noParams());
			}
		}

		if (args.length > 0)
		{
			throw new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.unknownParameter(args[0]));
		}

		// Export always sets a path above, so the builder's path check cannot fail for it.
		return builder.build();
	}

	/**
	 * Null means the flag was given without a value and yields true. Otherwise
	 * Boolean.parseBoolean applies: "TRUE" gives true, while "yes" or "1" give false.
	 */
	private boolean getBoolean(@Nullable String value)
	{
		if (value == null)
		{
			return true;
		}
		return Boolean.parseBoolean(value);
	}

	/**
	 * An InvalidPathException from Paths.get is turned into a ParseException that names the
	 * rejected string.
	 */
	private void setDumpFailuresPath(SupportRequest.Builder builder, String path)
	{
		try
		{
			builder.setDumpFailuresPath(Paths.get(path));
		}
		catch (InvalidPathException e)
		{
			throw new ParseException(IMessagesList.Messages.pathIsInvalid(path));
		}
	}
}
