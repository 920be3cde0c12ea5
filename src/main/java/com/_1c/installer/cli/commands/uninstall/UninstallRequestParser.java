/*
 * Turns the arguments of the uninstall command into an UninstallRequest. The products to remove
 * come either from a YAML file or standard input named by --file, or from product lists on the
 * command line, each optionally followed by --components. parse checks for a help request first,
 * then runs ParametersParser over --file. File and stdin input go through YamlPersister and
 * convert, while command-line input goes through readFromCmd and parseUninstallProduct. Component
 * strings from both sources go through parseUninstallComponent, and syntax, path and read failures
 * surface as ParseException.
 */
package com._1c.installer.cli.commands.uninstall;

import com._1c.installer.cli.app.IOutput;
import com._1c.installer.cli.commands.AbstractRequestParser;
import com._1c.installer.cli.commands.CommandType;
import com._1c.installer.cli.commands.ICommandRequest;
import com._1c.installer.cli.commands.IHelpCommandRequest;
import com._1c.installer.cli.commands.IMessagesList;
import com._1c.installer.cli.commands.IRequestParser;
import com._1c.installer.cli.commands.ParseException;
import com._1c.installer.cli.commands.Subsystem;
import com._1c.installer.cli.commands.YamlPersister;
import com._1c.installer.cli.commands.helpers.BoundedStreamReader;
import com._1c.installer.cli.commands.helpers.ParametersParser;
import com._1c.installer.cli.commands.helpers.ParametersParser.ParamType;
import com._1c.installer.cli.commands.helpers.ParametersParser.ParameterValueInfo;
import com._1c.installer.cli.commands.helpers.ParametersParser.ParseResult;
import com._1c.installer.cli.commands.uninstall.entities.UninstallComponent;
import com._1c.installer.cli.commands.uninstall.entities.UninstallProduct;
import com._1c.installer.cli.commands.uninstall.entities.yaml.YamlUninstallProduct;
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

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.error.YAMLException;

public class UninstallRequestParser extends AbstractRequestParser implements IRequestParser {

    /**
     * Root subsystem of the uninstall command, passed to the help lookup so help arguments are
     * recognised before any other parsing.
     */
    public static final Subsystem ROOT_SUBSYSTEM = new Subsystem(
        Collections.emptyList(), ImmutableList.of(CommandType.UNINSTALL.value()));

    private static final Logger LOGGER = LoggerFactory.getLogger(UninstallRequestParser.class);

    private static final String COMPONENTS = "--components";
    private static final String FILE = "--file";
    /**
     * Option specs for ParametersParser, filled once in the static block: COMMON_PARAMS_MAP holds
     * only --file and COMPONENTS_PARAMS_MAP only --components, so each parsing pass is given just
     * that one option.
     */
    private static final Map<String, ParameterValueInfo> COMMON_PARAMS_MAP = new HashMap<>();
    private static final Map<String, ParameterValueInfo> COMPONENTS_PARAMS_MAP = new HashMap<>();
    /**
     * Bound handed to BoundedStreamReader for stdin input: 10 * 1024 * 1024 = 10,485,760.
     */
    private static final int MAX_INPUT_SIZE = 10 * 1024 * 1024;
    /**
     * A --file value equal to this dash selects standard input instead of a file path.
     */
    private static final String STDIN_FILE = "-";

    static {
        COMMON_PARAMS_MAP.put(FILE, new ParameterValueInfo(true, ParamType.OTHER));
        COMPONENTS_PARAMS_MAP.put(COMPONENTS, new ParameterValueInfo(true, ParamType.OTHER));
    }

    @Inject
    private YamlPersister persister;

    @Inject
    private IOutput output;

    @Override
    public ICommandRequest parse(String[] cmdArgs) throws ParseException {
        final Optional<IHelpCommandRequest> helpRequestOpt = getHelpCommandRequest(ROOT_SUBSYSTEM, cmdArgs);
        if (helpRequestOpt.isPresent()) {
            return helpRequestOpt.get();
        }
        // Drops the leading element so only the arguments after it are parsed; with nothing after
        // it the request carries no products.
        String[] args = Arrays.copyOfRange(cmdArgs, 1, cmdArgs.length);
        final UninstallRequest.Builder builder = UninstallRequest.builder();
        if (args.length == 0) {
            return builder.build();
        }
        ParseResult result = new ParametersParser().parseBySpecification(args, COMMON_PARAMS_MAP);
        if (result.isError()) {
            throw new ParseException(result.getErrorText());
        }
        args = result.getTailArgs();
        Map<String, String> paramsMap = result.getParsedParams();
        
        // --file cannot be combined with product arguments: anything left after it is reported as
        // an unknown parameter rather than read as a product.
        if (paramsMap.get(FILE) != null) {
            if (args.length > 0) {
                throw new ParseException(IMessagesList.Messages.unknownParameter(args[0]));
            }
            builder.addProductsToUninstall(readFromFile(paramsMap.get(FILE)));
        } else if (args.length > 0) {
            final List<UninstallProduct> products = new ArrayList<>();
            // readFromCmd keeps consuming groups until no arguments remain.
            args = readFromCmd(args, products);
            builder.addProductsToUninstall(products);
        }
        if (args.length > 0) {
            throw new ParseException(IMessagesList.Messages.unknownParameter(args[0]));
        }
        return builder.build();
    }
    
    /**
     * Reads YAML product documents from stdin when the path is "-" and from the named file
     * otherwise, then maps each document to an UninstallProduct; one malformed component string
     * aborts the whole parse.
     */
    private List<UninstallProduct> readFromFile(final String path) {
        List<YamlUninstallProduct> docs;
        if (STDIN_FILE.equals(path)) {
            docs = getYamlUninstallProductsFromStdin();
        } else {
            docs = getYamlUninstallProductsFromFile(path);
        }
        return docs.stream().map(this::convert).collect(Collectors.toList());
    }
    
    private List<YamlUninstallProduct> getYamlUninstallProductsFromFile(String path) {
        Path filePath;
        try {
            // Invalid path syntax, a missing file, and I/O or YAML failures while loading each
            // become a ParseException with its own message; try-with-resources closes the stream
            // on every path.
            filePath = Paths.get(path);
        } catch (InvalidPathException e) {
            throw new ParseException(IMessagesList.Messages.incorrectPath(path));
        }
        if (Files.notExists(filePath)) {
            throw new ParseException(IMessagesList.Messages.installationFileNotExist(path));
        }
        try (final InputStream in = new FileInputStream(filePath.toFile())) {
            return persister.loadAll(in, YamlUninstallProduct.class);
        } catch (IOException | YAMLException e) {
            // The fully qualified name picks this package's IMessagesList, because the unqualified
            // name refers to the commands package type brought in by the single-type import.
            throw new ParseException(
                com._1c.installer.cli.commands.uninstall.IMessagesList.Messages.cannotReadUninstallationFile(path));
        }
    }
    
    private List<YamlUninstallProduct> getYamlUninstallProductsFromStdin() {
        // Start and finish notices go to both the console and the log, so someone piping data in
        // sees when reading begins and ends.
        output.println(IMessagesList.Messages.startReadingStdin());
        LOGGER.info(IMessagesList.Messages.startReadingStdin());
        final String source;
        try {
            // All of stdin is decoded as UTF-8 into one string, with MAX_INPUT_SIZE passed as the
            // bound; a read failure here and a YAML failure below give the same message.
            source = BoundedStreamReader.read(new InputStreamReader(System.in, StandardCharsets.UTF_8),
                MAX_INPUT_SIZE);
        } catch (IOException e) {
            throw new ParseException(
                com._1c.installer.cli.commands.uninstall.IMessagesList.Messages.cannotReadUninstallationDataFromStdin());
        }
        output.println(IMessagesList.Messages.finishedReadingStdin());
        LOGGER.info(IMessagesList.Messages.finishedReadingStdin());
        try {
            return persister.loadAll(source, YamlUninstallProduct.class);
        } catch (YAMLException e) {
            throw new ParseException(
                com._1c.installer.cli.commands.uninstall.IMessagesList.Messages.cannotReadUninstallationDataFromStdin());
        }
    }
    

    /**
     * A document without a components list yields a product whose components stay unset, which
     * getComponents reports as empty; otherwise each string is parsed as id or id@version.
     */
    private UninstallProduct convert(final YamlUninstallProduct doc) {
        String id = doc.getId();
        if (doc.getComponents() == null) {
            return new UninstallProduct(id, doc.getVersion(), doc.getArch());
        }
        
        final List<UninstallComponent> components = doc.getComponents()
                .stream()
                .map(this::parseUninstallComponent)
                .collect(Collectors.toList());
        return new UninstallProduct(id, doc.getVersion(), doc.getArch(), components);
    }

    private UninstallComponent parseUninstallComponent(String component) {
        String[] parts = component.split("@");
        final String id = parts[0];
        if (parts.length > 2) {
            throw new ParseException(
                com._1c.installer.cli.commands.uninstall.IMessagesList.Messages.incorrectComponentUninstallSyntax(component));
        }
        if (Strings.isNullOrEmpty(id)) {
            throw new ParseException(IMessagesList.Messages.notSpecifiedComponentId());
        }
        if (parts.length == 1) {
            return new UninstallComponent(id, null);
        }
        return new UninstallComponent(id, parts[1]);
    }

    private String[] readFromCmd(String[] cmdArgs, List<UninstallProduct> uninstallProducts) {
        String[] args = cmdArgs;
        while (args.length > 0) {
            final String productsToUninstall = args[0];
            final String[] productsToUninstallArr = productsToUninstall.split(",");
            final List<UninstallProduct> uninstallProds = Arrays.stream(productsToUninstallArr)
                .map((productInfo) -> parseUninstallProduct(productInfo.trim()))
                .collect(Collectors.toList());
            uninstallProducts.addAll(uninstallProds);
            args = Arrays.copyOfRange(args, 1, args.length);
            ParseResult result = new ParametersParser().parseBySpecification(
                args, COMPONENTS_PARAMS_MAP);
            if (result.isError()) {
                throw new ParseException(result.getErrorText());
            }
            args = result.getTailArgs();
            final Map<String, String> componentsMap = result.getParsedParams();
            // An empty map means no --components followed this group, leaving those products'
            // components unset.
            if (!componentsMap.isEmpty()) {
                final String components = componentsMap.get(COMPONENTS);
                final String[] comps = components.split(",");
                final List<UninstallComponent> uninstallComponents = Arrays.stream(comps)
                        .map(this::parseUninstallComponent)
                        .collect(Collectors.toList());
                // components apply only to the products listed right before them
                uninstallProds.forEach(product -> {
                    // Every product in the group receives the same list instance, stored without
                    // copying.
                    product.setComponents(uninstallComponents);
                });
            }
        }
        return args;
    }

    private UninstallProduct parseUninstallProduct(String uninstallProduct) {
        String[] parts = uninstallProduct.split("@");
        final String id = parts[0];
        if (parts.length > 2) {
            throw new ParseException(
                com._1c.installer.cli.commands.uninstall.IMessagesList.Messages.incorrectProductUninstallSyntax(uninstallProduct));
        }
        if (Strings.isNullOrEmpty(id)) {
            throw new ParseException(IMessagesList.Messages.notSpecifiedProductId());
        }
        if (parts.length == 1) {
            // Without a version, the arch, if any, follows a colon inside the id part itself.
            parts = id.split(":");
            if (parts.length > 2) {
                 throw new ParseException(
                     com._1c.installer.cli.commands.uninstall.IMessagesList.Messages.incorrectProductUninstallSyntax(uninstallProduct));
            }
            if (parts.length == 1) {
                return new UninstallProduct(parts[0], null, null);
            }
            return new UninstallProduct(parts[0], null, parts[1]);
        }
        // With a version, the colon split applies to the text after '@', so the arch comes after
        // the version.
        parts = parts[1].split(":");
        if (parts.length > 2) {
            throw new ParseException(
                com._1c.installer.cli.commands.uninstall.IMessagesList.Messages.incorrectProductUninstallSyntax(uninstallProduct));
        }
        if (parts.length == 1) {
            return new UninstallProduct(id, parts[0], null);
        }
        return new UninstallProduct(id, parts[0], parts[1]);
    }
}
