/*
 * Turns installer startup parameters into a parsed command request for one of four command types,
 * dispatching on the type to a parser for that command. Each path finds the command word in the
 * startup arguments and hands its parser the arguments from that word onward. It then applies its
 * own checks to the parsed result. Uninstall and query products that give an architecture must
 * match the X86 or X86_64 name, uninstall needs at least one product, and install needs an
 * existing, readable source directory. Support requests pass through unchecked, and failed checks
 * are raised as BadCommandException.
 */
package com._1c.installer.cli.commands;

import com._1c.chassis.gears.env.Architecture;
import com._1c.installer.app.params.InstallerParams;
import com._1c.installer.cli.commands.install.InstallRequest;
import com._1c.installer.cli.commands.install.InstallRequestParser;
import com._1c.installer.cli.commands.query.QueryRequest;
import com._1c.installer.cli.commands.query.QueryRequestParser;
import com._1c.installer.cli.commands.support.SupportRequestParser;
import com._1c.installer.cli.commands.uninstall.UninstallRequest;
import com._1c.installer.cli.commands.uninstall.UninstallRequestParser;
import com._1c.installer.glob.GlobToRegexpPatternConverter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.nio.file.Files;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RequestFactory implements IRequestFactory {
	@Inject
	private UninstallRequestParser uninstallRequestParser;
	@Inject
	private InstallRequestParser installRequestParser;
	@Inject
	private QueryRequestParser queryRequestParser;
	@Inject
	private SupportRequestParser supportRequestParser;

	public RequestFactory() {}

	/**
	 * Sets only three of the four parsers, so supportRequestParser stays null on instances built
	 * this way.
	 */
	@VisibleForTesting
	public RequestFactory(@Nullable UninstallRequestParser uninstallRequestParser,
			@Nullable InstallRequestParser installRequestParser, @Nullable QueryRequestParser queryRequestParser) {
		this.uninstallRequestParser = uninstallRequestParser;
		this.installRequestParser = installRequestParser;
		this.queryRequestParser = queryRequestParser;
	}

	@Override
	@Nonnull
	public ICommandRequest createCommandRequest(InstallerParams params, CommandType commandType) {
		// Both checks throw IllegalArgumentException before any parsing starts.
		Preconditions.checkArgument(params != null, "params must be not null");
		Preconditions.checkArgument(commandType != null, "commandType must be not null");
		switch (commandType) {
			case UNINSTALL:
				return createUninstallRequest(params);
			case INSTALL:
				return createInstallRequest(params);
			case QUERY:
				return createQueryRequest(params);
			case SUPPORT:
				return createSupportRequest(params);
			// Reached only by a CommandType constant other than the four handled above.
			default:
				throw new IllegalArgumentException(IMessagesList.Messages.unknownCommand(commandType.toString()));
		}
	}

	@Nonnull
	private ICommandRequest createUninstallRequest(InstallerParams params) {
		ICommandRequest request = parseUninstallRequest(params);
		// Any other request type the parser returns is passed on without these checks.
		if (request instanceof UninstallRequest) {
			UninstallRequest req = (UninstallRequest) request;
			// An empty product list is rejected here even when the parser itself accepted the
			// arguments.
			if (req.getProductsToUninstall().isEmpty()) {
				throw new BadCommandException(IMessagesList.Messages.noProductToUninstall());
			}
			// Products without an architecture skip the check, so the first product with an
			// unmatched architecture aborts the whole request.
			req.getProductsToUninstall().stream()
			.filter(uninstallProduct -> uninstallProduct.getArch() != null)
			.forEach(uninstallProduct -> this.validateArch(uninstallProduct.getArch()));
		}
		return request;
	}

	@Nonnull
	private ICommandRequest createInstallRequest(InstallerParams params) {
		return parseInstallRequest(params);
	}

	@Nonnull
	private ICommandRequest createQueryRequest(InstallerParams params) {
		int commandIndex = getCommandIndex(params.getStartupParams(), CommandType.QUERY);
		// The copy starts at the command word itself. For example, args ["-v", "query", "x"] give
		// index 1 and cmdParams ["query", "x"]. If the word is absent, the index is -1 and
		// copyOfRange throws ArrayIndexOutOfBoundsException.
		String[] cmdParams = Arrays.copyOfRange(params.getStartupParams(), commandIndex, params.getStartupParams().length);
		ICommandRequest request = queryRequestParser.parse(cmdParams);
		if (request instanceof QueryRequest) {
			QueryRequest req = (QueryRequest) request;
			req.getProducts().stream()
			.filter(product -> product.getArch() != null)
			.forEach(product -> this.validateArch(product.getArch()));
		}
		return request;
	}

	@Nonnull
	private ICommandRequest createSupportRequest(InstallerParams params) {
		int commandIndex = getCommandIndex(params.getStartupParams(), CommandType.SUPPORT);
		String[] cmdParams = Arrays.copyOfRange(params.getStartupParams(), commandIndex, params.getStartupParams().length);
		return supportRequestParser.parse(cmdParams);
	}

	private ICommandRequest parseInstallRequest(InstallerParams params) {
		int commandIndex = getCommandIndex(params.getStartupParams(), CommandType.INSTALL);
		String[] cmdParams = Arrays.copyOfRange(params.getStartupParams(), commandIndex, params.getStartupParams().length);
		ICommandRequest request = installRequestParser.parse(cmdParams);
		if (request instanceof InstallRequest) {
			InstallRequest req = (InstallRequest) request;
			// The checks run in this order so the message names the first thing wrong: missing,
			// then not a directory, then unreadable.
			if (Files.notExists(req.getSourceDirectory())) {
				throw new BadCommandException(IMessagesList.Messages.sourceNotExist(req.getSourceDirectory()));
			}
			if (!Files.isDirectory(req.getSourceDirectory())) {
				throw new BadCommandException(IMessagesList.Messages.sourceIsNotDirectory(req.getSourceDirectory()));
			}
			if (!Files.isReadable(req.getSourceDirectory())) {
				throw new BadCommandException(IMessagesList.Messages.sourceCannotRead(req.getSourceDirectory()));
			}
		}
		return request;
	}

	/**
	 * Returns the first argument equal to the command's value, compared case-sensitively, or -1 if
	 * none matches.
	 */
	private int getCommandIndex(String[] args, CommandType commandType) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(commandType.value())) {
				return i;
			}
		}
		return -1;
	}

	private void validateArch(@Nonnull String arch) {
		if (!this.isCorrespond(Architecture.X86, arch) && !this.isCorrespond(Architecture.X86_64, arch)) {
			throw new BadCommandException(IMessagesList.Messages.incorrectArch(arch));
		}
	}

	private boolean isCorrespond(Architecture architecture, String arch) {
		// The user's architecture is lowercased and treated as a glob pattern, and the whole
		// architecture name must match it, not just a part.
		return GlobToRegexpPatternConverter.convertGlobToRegexp(arch.toLowerCase()).matcher(architecture.getName()).matches();
	}

	private ICommandRequest parseUninstallRequest(InstallerParams params) {
		int commandIndex = getCommandIndex(params.getStartupParams(), CommandType.UNINSTALL);
		String[] cmdParams = Arrays.copyOfRange(params.getStartupParams(), commandIndex, params.getStartupParams().length);
		return uninstallRequestParser.parse(cmdParams);
	}
}
