/*
 * Splits leading command-line options from the rest of the arguments according to a map from
 * option name to its value rules. parseBySpecification walks the array left to right, storing each
 * option with the value it takes, and stops at the first token that is not an option, at an
 * unknown option or at a missing required value. ParseResult carries the options gathered so far,
 * the unparsed tail and a result type, plus error text for the two failure types.
 */
package com._1c.installer.cli.commands.helpers;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * It receives array of command parameters, parse its and get map 'parameter name' - 'parameter value'.
 * Parser can recognize a next parameter in format parName1 [parValue1] parName2 [parValue2] etc
 * and makes set with right pairs.
 */
public class ParametersParser {

    /**
     * With spec --force (optional, BOOLEAN) and --dir (required, OTHER), the args --force --dir
     * /opt install give --force → null, --dir → /opt and a NOT_PARAM result whose tail is
     * [install]. A repeated option keeps its last value.
     */
    public ParseResult parseBySpecification(String[] args, Map<String, ParameterValueInfo> paramsSpecMap) {
        Map<String, String> paramsMap = new HashMap<>();

        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];

            if (!arg.startsWith("--")) {
                // The tail starts at this token, and this result type carries no error text.
                return new ParseResult(Arrays.copyOfRange(args, i, args.length), paramsMap,
                        ParseResultType.NOT_PARAM);
            }

            if (!paramsSpecMap.keySet().contains(arg)) {
                // Here and for missing values the tail starts at the offending option itself.
                return new ParseResult(Arrays.copyOfRange(args, i, args.length), paramsMap,
                        ParseResultType.UNKNOWN_PARAM, IMessagesList.Messages.unknownParameter(arg));
            }

            ParameterValueInfo valueInfo = paramsSpecMap.get(arg);

            // A required value must be the next token and must not start with --; a value such as
            // -x or an empty string is accepted.
            if (valueInfo.isRequiredValue() && i == args.length - 1) {
                return new ParseResult(Arrays.copyOfRange(args, i, args.length), paramsMap,
                        ParseResultType.NO_VALUE_FOR_PARAM, IMessagesList.Messages.noValueForParam(arg));
            }

            if (valueInfo.isRequiredValue()) {
                if (args[i + 1].startsWith("--")) {
                    return new ParseResult(Arrays.copyOfRange(args, i, args.length), paramsMap,
                            ParseResultType.NO_VALUE_FOR_PARAM, IMessagesList.Messages.noValueForParam(arg));
                }

                paramsMap.put(arg, args[i + 1]);

                ++i;
            } else {
                // A BOOLEAN option takes the next token only if it is exactly true or false, so
                // --force yes leaves --force null and makes yes the NOT_PARAM tail; any other
                // optional-value option takes the next token unless it starts with --.
                if (i == args.length - 1) {
                    paramsMap.put(arg, null);
                } else {
                    if (ParamType.BOOLEAN.equals(valueInfo.getParamType()) && isBoolean(args[i + 1])) {
                        paramsMap.put(arg, args[i + 1]);
                        // the boolean value has been consumed
                        ++i;
                    } else if (ParamType.BOOLEAN.equals(valueInfo.getParamType()) || args[i + 1].startsWith("--")) {
                        paramsMap.put(arg, null);
                    } else {
                        paramsMap.put(arg, args[i + 1]);
                        ++i;
                    }
                }

            }
        }

        // Reached only when every token was consumed as an option or value, so the tail is empty.
        return new ParseResult(new String[]{}, paramsMap, ParseResultType.END_OF_ARGS);
    }

    private boolean isBoolean(String arg) {
        return "true".equals(arg) || "false".equals(arg);
    }

    public static class ParameterValueInfo {
        /**
         * Whether the option must be followed by a value, not whether the option itself must be
         * given.
         */
        private boolean required;
        private ParamType paramType;

        public ParameterValueInfo(boolean required, ParamType paramType) {
            this.required = required;
            this.paramType = paramType;
        }

        public boolean isRequiredValue() {
            return required;
        }

        public ParamType getParamType() {
            return paramType;
        }
    }

    public static class ParseResult {
        private String[] tailArgs;
        private Map<String, String> parsedParams;
        private ParseResultType type;
        private String errorText;

        public ParseResult(String[] tailArgs, Map<String, String> parsedParams, ParseResultType type) {
            Preconditions.checkArgument(tailArgs != null, "tailArgs must be not null");
            Preconditions.checkArgument(parsedParams != null, "parsedParams must be not null");
            Preconditions.checkArgument(type != null, "type must be not null");

            // The tail array is copied and the map is wrapped read-only; the wrapper reads through
            // to the parser's map rather than copying it.
            this.tailArgs = Arrays.copyOfRange(tailArgs, 0, tailArgs.length);
            this.parsedParams = Collections.unmodifiableMap(parsedParams);
            this.type = type;
        }

        public ParseResult(String[] tailArgs, Map<String, String> parsedParams,
                           ParseResultType type, String errorText) {
            Preconditions.checkArgument(tailArgs != null, "tailArgs must be not null");
            Preconditions.checkArgument(parsedParams != null, "parsedParams must be not null");
            Preconditions.checkArgument(type != null, "type must be not null");
            Preconditions.checkArgument(errorText != null, "errorText must be not null");

            this.tailArgs = Arrays.copyOfRange(tailArgs, 0, tailArgs.length);
            this.parsedParams = Collections.unmodifiableMap(parsedParams);
            this.type = type;
            this.errorText = errorText;
        }

        @Nonnull
        public String[] getTailArgs() {
            return tailArgs;
        }

        @Nonnull
        public Map<String, String> getParsedParams() {
            return parsedParams;
        }

        /**
         * True only for results built with error text, which the parser does for UNKNOWN_PARAM and
         * NO_VALUE_FOR_PARAM.
         */
        public boolean isError() {
            return errorText != null;
        }

        @Nonnull
        public ParseResultType getType() {
            return type;
        }

        @Nullable
        public String getErrorText() {
            return errorText;
        }
    }

    public enum ParseResultType {
        UNKNOWN_PARAM, NOT_PARAM, NO_VALUE_FOR_PARAM, END_OF_ARGS
    }

    /**
     * Only consulted for options whose value is optional; required values are taken whatever the
     * type.
     */
    public enum ParamType {
        BOOLEAN, OTHER
    }

    @Localizable
    public interface IMessagesList {

        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Value for parameter \"{0}\" is not set.")
        String noValueForParam(String paramName);

        @DefaultString("Parameter \"{0}\" is unknown.")
        String unknownParameter(String paramName);
    }
}
