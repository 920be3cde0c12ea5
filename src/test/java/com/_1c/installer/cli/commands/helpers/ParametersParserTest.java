/*
 * Calls ParametersParser.parseBySpecification directly with a three-entry spec and checks the
 * result type, the parsed values and the arguments left in the tail. The tests show parsing stops
 * at the first word that is not a parameter, at an unknown parameter, or at a value that is
 * missing.
 */
package com._1c.installer.cli.commands.helpers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com._1c.installer.cli.commands.helpers.ParametersParser.ParamType;
import com._1c.installer.cli.commands.helpers.ParametersParser.ParameterValueInfo;
import com._1c.installer.cli.commands.helpers.ParametersParser.ParseResult;
import com._1c.installer.cli.commands.helpers.ParametersParser.ParseResultType;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The branches of the parameters parser.
 */
class ParametersParserTest {

    /**
     * Going by the tests below, true on --value makes a missing value an error. --flag takes an
     * optional true or false, and --optional takes the next word.
     */
    private static final Map<String, ParameterValueInfo> SPEC = Map.of(
            "--value", new ParameterValueInfo(true, ParamType.OTHER),
            "--flag", new ParameterValueInfo(false, ParamType.BOOLEAN),
            "--optional", new ParameterValueInfo(false, ParamType.OTHER));

    @Test
    void readsValuesAndFlagsUpToTheFirstWord() {
        // --flag takes "false". The second --flag is followed by word, not a boolean, so word is
        // left and parsing stops with NOT_PARAM, keeping word and tail.
        ParseResult result = new ParametersParser().parseBySpecification(
                new String[] {"--value", "v", "--flag", "false", "--flag", "word", "tail"}, SPEC);
        assertEquals(ParseResultType.NOT_PARAM, result.getType());
        assertFalse(result.isError());
        assertArrayEquals(new String[] {"word", "tail"}, result.getTailArgs());
        assertEquals("v", result.getParsedParams().get("--value"));
        // the second flag has no boolean after it, so it is set without a value
        assertNull(result.getParsedParams().get("--flag"));
    }

    @Test
    void aFlagLastEndsTheArguments() {
        // The last --flag overrides the earlier true and has no value, leaving null; with nothing
        // after it the result is END_OF_ARGS with an empty tail.
        ParseResult result = new ParametersParser().parseBySpecification(new String[] {"--flag", "true", "--flag"}, SPEC);
        assertEquals(ParseResultType.END_OF_ARGS, result.getType());
        assertEquals(0, result.getTailArgs().length);
        assertNull(result.getParsedParams().get("--flag"));
    }

    @Test
    void anOptionalValueIsTakenAndTheRestParsed() {
        // --optional takes v, and parsing continues until tail, which is not a parameter.
        ParseResult result = new ParametersParser().parseBySpecification(
                new String[] {"--optional", "v", "tail"}, SPEC);
        assertEquals(ParseResultType.NOT_PARAM, result.getType());
        assertArrayEquals(new String[] {"tail"}, result.getTailArgs());
        assertEquals("v", result.getParsedParams().get("--optional"));
    }

    /**
     * An unknown name stops with UNKNOWN_PARAM and stays in the tail. --value followed by a
     * parameter or by nothing gives NO_VALUE_FOR_PARAM, with the tail starting at --value.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "--value v --other x|UNKNOWN_PARAM|Parameter \"--other\" is unknown.|--other x",
            "--flag --value|NO_VALUE_FOR_PARAM|Value for parameter \"--value\" is not set.|--value",
            "--value --flag|NO_VALUE_FOR_PARAM|Value for parameter \"--value\" is not set.|--value --flag"})
    void errorsKeepTheRestOfTheArguments(String args, ParseResultType type, String error, String tail) {
        ParseResult result = new ParametersParser().parseBySpecification(args.split(" "), SPEC);
        assertEquals(type, result.getType());
        assertEquals(error, result.getErrorText());
        assertArrayEquals(tail.split(" "), result.getTailArgs());
    }
}
