/*
 * Turns the arguments of the query command into a QueryRequest. A help request is returned as is.
 * Otherwise the command word is dropped, and an optional leading "installed" switches to the
 * installed-product syntax. parse strips --source options before and after the product groups with
 * ParametersParser and COMMON_PARAMS_MAP, hands the middle to readFromCmd, and rejects any
 * argument left over. The private helpers split product and component tokens on '@' (and on ':'
 * for installed products) and throw ParseException on bad syntax.
 */
package com._1c.installer.cli.commands.query;

import com._1c.installer.app.params.InstallerParams;
import com._1c.installer.cli.commands.AbstractRequestParser;
import com._1c.installer.cli.commands.CommandType;
import com._1c.installer.cli.commands.ICommandRequest;
import com._1c.installer.cli.commands.IHelpCommandRequest;
import com._1c.installer.cli.commands.IRequestParser;
import com._1c.installer.cli.commands.ParseException;
import com._1c.installer.cli.commands.Subsystem;
import com._1c.installer.cli.commands.helpers.ParametersParser;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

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

@SuppressWarnings("Duplicates")
public class QueryRequestParser extends AbstractRequestParser implements IRequestParser {

    /**
     * Subsystem built from an empty list and the query command value; parse passes it to
     * getHelpCommandRequest to detect help for this command.
     */
    public static final Subsystem ROOT_SUBSYSTEM = new Subsystem(Collections.emptyList(),
            ImmutableList.of(CommandType.QUERY.value())
    );
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryRequestParser.class);

    private static final String COMPONENTS = "--components";
    private static final String SOURCE = "--source";

    /**
     * Option specs keyed by option name, filled once in the static block and only read afterwards:
     * COMMON_PARAMS_MAP is applied around the product groups, COMPONENTS_PARAMS_MAP after each
     * group.
     */
    private static final Map<String, ParametersParser.ParameterValueInfo> COMMON_PARAMS_MAP = new HashMap<>();
    private static final Map<String, ParametersParser.ParameterValueInfo> COMPONENTS_PARAMS_MAP = new HashMap<>();

    static {

        COMPONENTS_PARAMS_MAP.put(COMPONENTS,
                new ParametersParser.ParameterValueInfo(true, ParametersParser.ParamType.OTHER));
        COMMON_PARAMS_MAP.put(SOURCE,
                new ParametersParser.ParameterValueInfo(true, ParametersParser.ParamType.OTHER));
    }

    private InstallerParams params;

    @Inject
    public QueryRequestParser(InstallerParams params) {
        this.params = params;
    }

    @Override
    public ICommandRequest parse(String[] cmdArgs) throws ParseException {

        Optional<IHelpCommandRequest> helpRequestOpt = getHelpCommandRequest(ROOT_SUBSYSTEM, cmdArgs);
        if (helpRequestOpt.isPresent()) {
            return helpRequestOpt.get();
        }

        // cmdArgs[0] is the command word and is skipped; cmdArgs must hold at least that word,
        // because Arrays.copyOfRange throws when the start index 1 exceeds the length 0.
        String[] args = Arrays.copyOfRange(cmdArgs, 1, cmdArgs.length);

        QueryRequest.Builder builder = QueryRequest.builder();
        // The source directory comes from the installer parameters, which read --source from the
        // whole command line; the parser below only accepts the option in its places.
        params.getSourceDirectory().ifPresent(builder::setSource);

        // With nothing after the command word, setMode is never called and the request carries
        // only the source taken from the installer parameters.
        if (args.length == 0) {
            return builder.build();
        }

        // A null mode makes products parse with the distribution syntax id[@version]; only the
        // literal first argument "installed" selects the installed syntax, and that argument is
        // consumed.
        QueryRequest.Mode mode = null;
        if ("installed".equals(args[0])) {
            mode = QueryRequest.Mode.INSTALLED;
            args = Arrays.copyOfRange(args, 1, args.length);
        }

        builder.setMode(mode);

        // Consumes --source options placed before the first product; any error result aborts
        // parsing with the parser's error text.
        ParametersParser.ParseResult result = new ParametersParser().parseBySpecification(args, COMMON_PARAMS_MAP);
        if (result.isError()) {
            throw new ParseException(result.getErrorText());
        }

        args = result.getTailArgs();

        // parse installation from command line
        args = readFromCmd(args, mode, builder);

        // A second pass picks up --source placed after the product groups; whatever still remains
        // is reported, first leftover argument only, as unknown.
        result = new ParametersParser().parseBySpecification(args, COMMON_PARAMS_MAP);
        args = result.getTailArgs();

        if (args.length > 0) {
            throw new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.unknownParameter(args[0]));
        }

        QueryRequest request = builder.build();

        // The source has no effect on an installed-product search, so it is only noted at trace
        // level and not rejected.
        if (QueryRequest.Mode.INSTALLED == mode && request.getSource() != null) {
            LOGGER.trace("Useless parameter '--source' usage for inventory search");
        }

        return request;
    }

    /**
     * Reads product groups from the front of the array and returns the unconsumed tail. Each round
     * takes one token such as "a, b", which yields products a and b. A --components option right
     * after that token then applies to every product of the group. The loop ends when the array is
     * empty or when the components parse reports UNKNOWN_PARAM.
     */
    private String[] readFromCmd(String[] cmdArgs, @Nullable QueryRequest.Mode mode, QueryRequest.Builder builder) {
        String[] args = cmdArgs;
        while (args.length > 0) {
            String products = args[0];
            // String.split drops trailing empty pieces, so "a," gives just a; ",a" gives an empty
            // first piece that the product parsers reject as an empty id.
            String[] productInfos = products.split(",");
            List<QueryProduct> queryProducts = Arrays.stream(productInfos)
                    .map(productInfo -> parseQueryProduct(productInfo.trim(), mode))
                    .collect(Collectors.toList());
            builder.addQueryProducts(queryProducts);
            args = Arrays.copyOfRange(args, 1, args.length);

            ParametersParser.ParseResult result = new ParametersParser()
                    .parseBySpecification(args, COMPONENTS_PARAMS_MAP);

            // UNKNOWN_PARAM is not an error here but marks the end of the product groups; the
            // remaining tail goes back to parse.
            if (result.getType() != ParametersParser.ParseResultType.UNKNOWN_PARAM) {
                if (result.isError()) {
                    throw new ParseException(result.getErrorText());
                }
            }
            args = result.getTailArgs();

            Map<String, String> componentsMap = result.getParsedParams();

            if (!componentsMap.isEmpty()) {
                String components = componentsMap.get(COMPONENTS);
                // Example: "x@1,y" gives component x with "1" as its second part and y with null,
                // and this one list is added to each product of the group.
                String[] comps = components.split(",");
                List<QueryComponent> queryComponents = Arrays.stream(comps)
                        .map(this::parseComponent)
                        .collect(Collectors.toList());
                queryProducts.forEach(product -> product.addComponents(queryComponents));
            }
            if (result.getType() == ParametersParser.ParseResultType.UNKNOWN_PARAM) {
                break;
            }
        }
        return args;
    }

    /**
     * More than one '@' or an empty id is a syntax error; "x@" loses its trailing empty piece in
     * split and yields x with a null second part.
     */
    private QueryComponent parseComponent(String componentInfo) {
        String[] parts = componentInfo.split("@");
        String id = parts[0];

        if (parts.length > 2) {
            throw new ParseException(IMessagesList.Messages.incorrectComponentQuerySyntax(componentInfo));
        }

        if (Strings.isNullOrEmpty(id)) {
            throw new ParseException(IMessagesList.Messages.emptyComponentId());
        }
        if (parts.length == 1) {
            return new QueryComponent(id, (String) null);
        }

        return new QueryComponent(id, parts[1]);
    }

    private QueryProduct parseQueryProduct(String productInfo, @Nullable QueryRequest.Mode mode) {
        if (mode == QueryRequest.Mode.INSTALLED) {
            return parseInstalledProduct(productInfo);
        }

        return parseDistroProduct(productInfo);
    }

    private QueryProduct parseDistroProduct(String productInfo) {
        String[] parts = productInfo.split("@");
        String id = parts[0];

        if (parts.length > 2) {
            throw new ParseException(IMessagesList.Messages.incorrectDistroProductQuerySyntax(productInfo));
        }

        if (Strings.isNullOrEmpty(id)) {
            throw new ParseException(IMessagesList.Messages.emptyProductId());
        }
        if (parts.length == 1) {
            return new QueryProduct(id, (String) null, null);
        }

        return new QueryProduct(id, parts[1], null);
    }

    private QueryProduct parseInstalledProduct(String productInfo) {
        String[] parts = productInfo.split("@");
        String id = parts[0];

        if (parts.length > 2) {
            throw new ParseException(IMessagesList.Messages.incorrectInstalledProductQuerySyntax(productInfo));
        }

        if (Strings.isNullOrEmpty(id)) {
            throw new ParseException(com._1c.installer.cli.commands.IMessagesList.Messages.notSpecifiedProductId());
        }
        if (parts.length == 1) {
            // identifier of product and optional part after ':'
            parts = id.split(":");

            if (parts.length > 2) {
                throw new ParseException(IMessagesList.Messages.incorrectInstalledProductQuerySyntax(productInfo));
            }

            if (parts.length == 1) {
                return new QueryProduct(parts[0], (String) null, null);
            }

            return new QueryProduct(parts[0], null, parts[1]);
        }

        // product version and optional part after ':'
        parts = parts[1].split(":");

        if (parts.length > 2) {
            throw new ParseException(IMessagesList.Messages.incorrectInstalledProductQuerySyntax(productInfo));
        }

        if (parts.length == 1) {
            return new QueryProduct(id, parts[0], null);
        }

        return new QueryProduct(id, parts[0], parts[1]);
    }
}
