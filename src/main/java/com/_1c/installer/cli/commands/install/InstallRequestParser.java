/*
 * Turns the arguments of the install command into an InstallRequest, or into a help request when
 * the help check matches. parse takes the source directory from InstallerParams and consumes an
 * optional mode word. It then parses common options and reads products, either from a YAML file or
 * standard input via --file, or from command-line entries of the form id[@version] with an
 * optional --components list. It then parses the common options that follow the products, merges
 * both passes and sets the flags and products home. YAML input goes through YamlPersister with
 * InstallRequestTransformer and becomes InstallProduct objects; failures surface as
 * ParseException.
 */
package com._1c.installer.cli.commands.install;

import com._1c.installer.app.params.InstallerParams;
import com._1c.installer.cli.app.IOutput;
import com._1c.installer.cli.commands.AbstractRequestParser;
import com._1c.installer.cli.commands.CommandType;
import com._1c.installer.cli.commands.ICommandRequest;
import com._1c.installer.cli.commands.IHelpCommandRequest;
import com._1c.installer.cli.commands.IRequestParser;
import com._1c.installer.cli.commands.IYamlTransformer;
import com._1c.installer.cli.commands.ParseException;
import com._1c.installer.cli.commands.Subsystem;
import com._1c.installer.cli.commands.YamlPersister;
import com._1c.installer.cli.commands.helpers.BoundedStreamReader;
import com._1c.installer.cli.commands.helpers.ParametersParser;
import com._1c.installer.cli.commands.helpers.ParametersParser.ParamType;
import com._1c.installer.cli.commands.helpers.ParametersParser.ParameterValueInfo;
import com._1c.installer.cli.commands.helpers.ParametersParser.ParseResult;
import com._1c.installer.cli.commands.helpers.ParametersParser.ParseResultType;
import com._1c.installer.cli.commands.install.InstallRequest.Mode;
import com._1c.installer.cli.commands.install.entities.InstallComponent;
import com._1c.installer.cli.commands.install.entities.InstallOsUser;
import com._1c.installer.cli.commands.install.entities.InstallProduct;
import com._1c.installer.cli.commands.install.entities.yaml.YamlInstallOsUser;
import com._1c.installer.cli.commands.install.entities.yaml.YamlInstallProduct;
import com._1c.packaging.model.shared.Architecture;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Request parser for install command.
 */
public class InstallRequestParser extends AbstractRequestParser implements IRequestParser
{
	
	/**
	 * Identifies the install command when looking up a help request.
	 */
	public static final Subsystem ROOT_SUBSYSTEM = new Subsystem(Collections.emptyList(),
			ImmutableList.of(CommandType.INSTALL.value()));
	private static final Logger LOGGER = LoggerFactory.getLogger(InstallRequestParser.class);
	private static final String COMPONENTS = "--components";
	private static final String DEFAULT = "default";
	private static final String ALL = "all";
	private static final String FILE = "--file";
	private static final String SOURCE = "--source";
	private static final String OVERWRITE = "--overwrite";
	private static final String PRODUCTS_HOME = "--products-home";
	private static final String IGNORE_SIGNATURE_WARNINGS = "--ignore-signature-warnings";
	private static final String IGNORE_HARDWARE_CHECKS = "--ignore-hardware-checks";
	/**
	 * Specification for options accepted both before and after the products: --file, --source and
	 * --products-home are registered as OTHER, the three flags as BOOLEAN.
	 */
	private static final Map<String, ParameterValueInfo> COMMON_PARAMS_MAP = new HashMap<>();
	/**
	 * Specification used after each product entry; it knows only --components.
	 */
	private static final Map<String, ParameterValueInfo> COMPONENTS_PARAMS_MAP = new HashMap<>();

	static
	{
		COMMON_PARAMS_MAP.put(FILE, new ParameterValueInfo(true, ParamType.OTHER));
		COMMON_PARAMS_MAP.put(OVERWRITE, new ParameterValueInfo(false, ParamType.BOOLEAN));
		COMMON_PARAMS_MAP.put(SOURCE, new ParameterValueInfo(true, ParamType.OTHER));
		COMMON_PARAMS_MAP.put(IGNORE_SIGNATURE_WARNINGS, new ParameterValueInfo(false, ParamType.BOOLEAN));
		COMMON_PARAMS_MAP.put(IGNORE_HARDWARE_CHECKS, new ParameterValueInfo(false, ParamType.BOOLEAN));
		COMMON_PARAMS_MAP.put(PRODUCTS_HOME, new ParameterValueInfo(true, ParamType.OTHER));

		COMPONENTS_PARAMS_MAP.put(COMPONENTS, new ParameterValueInfo(true, ParamType.OTHER));
	}

	/**
	 * Bound passed to BoundedStreamReader for standard input: 10 * 1024 * 1024 = 10485760.
	 */
	private static final int MAX_INPUT_SIZE = 10 * 1024 * 1024;

	/**
	 * The --file value that selects standard input instead of a path.
	 */
	private static final String STDIN_FILE = "-";
	@Inject
	private YamlPersister persister;
	@Inject
	private InstallerParams params;
	@Inject
	private IOutput output;
	
	/**
	 * Sets only params; persister and output are filled only by injection, and file or stdin input
	 * uses both of them.
	 */
	@VisibleForTesting
	public InstallRequestParser(InstallerParams params)
	{
		this.params = params;
	}
	
	public InstallRequestParser()
	{
	}

	@Override
	public ICommandRequest parse(String[] cmdArgs) throws ParseException
	{
		// check first arg as help command request
		Optional<IHelpCommandRequest> helpRequestOpt = getHelpCommandRequest(ROOT_SUBSYSTEM, cmdArgs);
		if (helpRequestOpt.isPresent())
		{
			return helpRequestOpt.get();
		}
		
		// Drops cmdArgs[0]; for an empty array copyOfRange(cmdArgs, 1, 0) throws
		// IllegalArgumentException, so at least one element is expected.
		String[] args = Arrays.copyOfRange(cmdArgs, 1, cmdArgs.length);
		InstallRequest.Builder builder = InstallRequest.builder();

		// The source directory comes from InstallerParams rather than from these arguments, and a
		// missing one fails before anything else is parsed.
		builder.setSource(params.getSourceDirectory().orElseThrow(
				() -> new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.sourceIsNotSet())));

		// A bare install command gives DEFAULT mode with no products.
		if (args.length == 0)
		{
			builder.setMode(Mode.DEFAULT);
			return builder.build();
		}

		Mode mode = null;

		// Both mode words are checked in sequence, so "default all" strips both words and ends in
		// ALL.
		if (DEFAULT.equals(args[0]))
		{
			args = Arrays.copyOfRange(args, 1, args.length);
			mode = Mode.DEFAULT;
		}

		if (args.length > 0 && ALL.equals(args[0]))
		{
			args = Arrays.copyOfRange(args, 1, args.length);
			mode = Mode.ALL;
		}

		builder.setMode(mode);

		// First pass over the common options that come before any product entry; its tail holds
		// the remaining tokens.
		ParseResult result = new ParametersParser().parseBySpecification(args, COMMON_PARAMS_MAP);
		if (result.isError())
		{
			throw new ParseException(result.getErrorText());
		}

		args = result.getTailArgs();
		Map<String, String> paramsMapBeforeProducts = result.getParsedParams();

		// With --file the products come only from YAML, so any leftover token is rejected and the
		// mode stays as parsed, possibly null.
		if (paramsMapBeforeProducts.get(FILE) != null)
		{

			if (args.length > 0)
			{
				throw new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.unknownParameter(args[0]));
			}

			builder.addProductsToInstall(readFromFile(paramsMapBeforeProducts.get(FILE)));

		}

		else
		{
			// products specified on the command line
			if (mode == null)
			{
				// default mode installation by default
				builder.setMode(Mode.DEFAULT);
			}

			// Product entries are read only when tokens remain; readFromCmd returns whatever
			// follows them.
			if (args.length > 0)
			{
				List<InstallProduct> products = new ArrayList<>();
				args = readFromCmd(args, products);
				builder.addProductsToInstall(products);
			}

		}

		// Options after the products use the same specification; anything still left over is
		// rejected below.
		result = new ParametersParser().parseBySpecification(args, COMMON_PARAMS_MAP);
		args = result.getTailArgs();
		Map<String, String> paramsMapAfterProducts = result.getParsedParams();

		// merge parameters values specified after products and before products
		Map<String, String> paramsMap = new HashMap<>(paramsMapBeforeProducts);
		// A key given both before and after the products takes the value from after.
		paramsMap.putAll(paramsMapAfterProducts);

		if (args.length > 0)
		{
			throw new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.unknownParameter(args[0]));
		}

		// An absent flag is false; a flag present with a null value counts as true through
		// getBooleanValue.
		boolean ignoreSignatureWarnings = paramsMap.containsKey(IGNORE_SIGNATURE_WARNINGS)
				&& getBooleanValue(paramsMap.get(IGNORE_SIGNATURE_WARNINGS));
		builder.setIgnoreSignatureWarnings(ignoreSignatureWarnings);

		boolean ignoreHardwareChecks = paramsMap.containsKey(IGNORE_HARDWARE_CHECKS)
				&& getBooleanValue(paramsMap.get(IGNORE_HARDWARE_CHECKS));
		builder.setIgnoreHardwareChecks(ignoreHardwareChecks);

		boolean overwrite = paramsMap.containsKey(OVERWRITE) && getBooleanValue(paramsMap.get(OVERWRITE));
		builder.setOverwrite(overwrite);

		String productsHome = paramsMap.get(PRODUCTS_HOME);

		// Products home is optional; a string Paths.get rejects becomes a ParseException with
		// incorrectPath.
		if (productsHome != null)
		{
			try
			{
				builder.setProductsHome(Paths.get(productsHome));
			}
			catch (InvalidPathException e)
			{
				throw new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.incorrectPath(productsHome));
			}

		}

		return builder.build();
	}

	/**
	 * Parses command line for installable products and its options.
	 * 
	 * @param cmdArgs
	 *            - command line parameters to the command;
	 * @param installProducts
	 *            - list with read products;
	 * @return the rest of the {@code cmdArgs} was not parsed
	 *
	 */
	private String[] readFromCmd(String[] cmdArgs, List<InstallProduct> installProducts)
	{

		// Each token not starting with "--" is a comma-separated product group, such as "a@1,b"
		// giving a at version 1 and b with no version. An optional --components may follow the
		// group.
		String[] args = cmdArgs;
		while (args.length > 0)
		{
			String productsToInstall = args[0];

			if (productsToInstall.startsWith("--"))
			{
				break;
			}

			String[] productsToInstallArr = productsToInstall.split(",");
			List<InstallProduct> installProds = Arrays.stream(productsToInstallArr)
					.map(productInfo -> parseInstallProduct(productInfo.trim())).collect(Collectors.toList());

			args = Arrays.copyOfRange(args, 1, args.length);

			ParseResult result = new ParametersParser().parseBySpecification(args, COMPONENTS_PARAMS_MAP);
			// An UNKNOWN_PARAM result skips the error check; the group is still added and the loop
			// stops below.
			if (ParseResultType.UNKNOWN_PARAM != result.getType())
			{
				if (result.isError())
				{
					throw new ParseException(result.getErrorText());
				}
			}

			Map<String, String> componentsMap = result.getParsedParams();
			args = result.getTailArgs();

			// The map is non-empty only when --components was parsed. The same component list is
			// given to every product of the group, so "a,b --components x" gives both a and b
			// component x.
			if (!componentsMap.isEmpty())
			{
				String components = componentsMap.get(COMPONENTS);
				String[] comps = components.split(",");
				List<InstallComponent> installComponents = Arrays.stream(comps).map(this::parseComponent)
						.collect(Collectors.toList());

				installProds.forEach(installProduct -> installProduct.setComponents(installComponents));
			}
			
			installProducts.addAll(installProds);
			
			if (ParseResultType.UNKNOWN_PARAM == result.getType())
			{
				// it may be a common param
				break;
			}
		}
		// Holds the tokens from the first "--" token or the unknown-parameter stop onward, or is
		// empty when everything was consumed.
		return args;
	}

	private InstallComponent parseComponent(String componentInfo)
	{
		String[] parts = componentInfo.split("@");
		String id = parts[0];

		if (parts.length > 2)
		{
			throw new ParseException(IMessagesList.Messages.incorrectComponentInstallSyntax(componentInfo));
		}
		if (Strings.isNullOrEmpty(id))
		{
			throw new ParseException(IMessagesList.Messages.emptyComponentId());
		}
		if (parts.length == 1)
		{
			return new InstallComponent(id, null);
		}

		return new InstallComponent(id, parts[1]);
	}

	private InstallProduct parseInstallProduct(String productInfo)
	{
		String[] parts = productInfo.split("@");
		String id = parts[0];

		if (parts.length > 2)
		{
			throw new ParseException(IMessagesList.Messages.incorrectProductInstallSyntax(productInfo));
		}
		if (Strings.isNullOrEmpty(id))
		{
			throw new ParseException(IMessagesList.Messages.emptyProductId());
		}
		if (parts.length == 1)
		{
			return new InstallProduct(id, null, null, Collections.emptyList(), null, false);
		}

		return new InstallProduct(id, parts[1], null, Collections.emptyList(), null, false);
	}

	/**
	 * Parses yaml file to create products for installation.
	 * 
	 * @param path
	 *            - path to the file
	 * @return a list with products for installation
	 */
	private List<InstallProduct> readFromFile(String path)
	{

		List<YamlInstallProduct> docs;

		if (STDIN_FILE.equals(path))
		{
			docs = getYamlInstallProductsFromStdin();
		}
		else
		{
			docs = getYamlInstallProductsFromFile(path);
		}

		docs.stream().filter(doc -> doc.getUser() != null).forEach(doc -> validateUser(doc.getUser(), doc.getId()));

		return docs.stream().map(this::convert).collect(Collectors.toList());

	}

	private List<YamlInstallProduct> getYamlInstallProductsFromFile(String path)
	{
		Path filePath;
		try
		{
			filePath = Paths.get(path);
		}
		catch (InvalidPathException e)
		{
			throw new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.incorrectPath(path));
		}

		// A missing file gets its own message. Read and YAML errors map to
		// cannotReadInstallationFile with the resolved path.
		if (Files.notExists(filePath))
		{
			throw new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.installationFileNotExist(path));
		}

		try (InputStream in = new FileInputStream(filePath.toFile()))
		{

			return persister.loadAll(in, new InstallRequestTransformer(), YamlInstallProduct.class);

		}
		catch (IOException | YAMLException e)
		{
			throw new ParseException(IMessagesList.Messages.cannotReadInstallationFile(filePath.toString()));
		}

	}

	/**
	 * Announces the start and end of reading on the output and in the log. Read failures and YAML
	 * errors both map to cannotReadInstallationDataFromStdin.
	 */
	private List<YamlInstallProduct> getYamlInstallProductsFromStdin()
	{
		output.println(com._1c.installer.cli.commands.IMessagesList.Messages.startReadingStdin());
		LOGGER.info(com._1c.installer.cli.commands.IMessagesList.Messages.startReadingStdin());

		String source;
		try
		{
			source = BoundedStreamReader.read(new InputStreamReader(System.in, StandardCharsets.UTF_8), MAX_INPUT_SIZE);
		}
		catch (IOException e)
		{
			throw new ParseException(IMessagesList.Messages.cannotReadInstallationDataFromStdin());
		}

		output.println(com._1c.installer.cli.commands.IMessagesList.Messages.finishedReadingStdin());
		LOGGER.info(com._1c.installer.cli.commands.IMessagesList.Messages.finishedReadingStdin());

		try
		{
			return persister.loadAll(source, new InstallRequestTransformer(), YamlInstallProduct.class);
		}
		catch (YAMLException e)
		{
			throw new ParseException(IMessagesList.Messages.cannotReadInstallationDataFromStdin());
		}
	}

	private InstallProduct convert(YamlInstallProduct doc)
	{
		String id = doc.getId();

		List<InstallComponent> components = new ArrayList<>();

		if (!doc.getComponents().isEmpty())
		{
			for (String component : doc.getComponents())
			{
				components.add(parseComponent(component));
			}
		}

		InstallOsUser user = null;
		if (!doc.isSkipUser() && doc.getUser() != null)
		{
			user = convert(doc.getUser());
		}

		Architecture arch = null;
		if (doc.getArch() != null)
		{
			arch = Architecture.fromString(doc.getArch()).orElseThrow(
					() -> new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.incorrectArch(doc.getArch())));
		}

		return new InstallProduct(id, doc.getVersion(), arch, components, user, doc.isSkipUser());
	}

	private InstallOsUser convert(YamlInstallOsUser user)
	{
		return new InstallOsUser(user.getUsername(), user.getPassword(), user.getDescription(), user.getPrimaryGroup(),
				user.getAdditionalGroups());
	}

	/**
	 * Rejects a user whose username is null or empty, reporting the product id.
	 */
	private void validateUser(YamlInstallOsUser user, String productId)
	{
		if (Strings.isNullOrEmpty(user.getUsername()))
		{
			throw new ParseException(IMessagesList.Messages.installationFileHasNoUsername(productId));
		}
	}

	/**
	 * Returns boolean value. <br\> Throws an exception if string value is incorrect.
	 * 
	 * @param value
	 *            - string value
	 * @return boolean value: {@code true} if string value equals null or "true"<br\>
	 *         {@code false} if string value equals "false"
	 */
	private boolean getBooleanValue(@Nullable String value)
	{
		if (value != null && !"true".equals(value))
		{
			if ("false".equals(value))
			{
				return false;
			}
			else
			{
				throw new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.incorrectValue(value));
			}
		}
		return true;
	}

	/**
	 * Applied to each YAML document map: only a string user equal to "skip" is rewritten. Other
	 * user values and maps without user pass through unchanged.
	 */
	private static class InstallRequestTransformer implements IYamlTransformer
	{
		@Override
		public Map<Object, Object> process(Map<Object, Object> map)
		{
			Object user = map.get("user");
			if (user == null)
			{
				return map;
			}

			// отображаем скалярное значение user=skip в skip-user=true для SnakeYAML
			if (user instanceof String && user.equals("skip"))
			{
				map.remove("user");
				map.put("skip-user", "true");
			}

			return map;
		}
	}
}
