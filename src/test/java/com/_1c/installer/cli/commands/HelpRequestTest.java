/*
 * Checks getHelpCommandRequest against a fixed tree. The root has the command clean and the
 * subsystem support; support has the command clean and the subsystem failures, whose commands are
 * list and export. Only help detection is exercised; the parser's parse method plays no part.
 */
package com._1c.installer.cli.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The detection of help requests in a tree of subsystems.
 */
class HelpRequestTest {

    private static final Subsystem FAILURES = new Subsystem("failures", Collections.emptyList(),
            ImmutableList.of("list", "export"));
    private static final Subsystem ROOT = new Subsystem(ImmutableList.of(
            new Subsystem("support", ImmutableList.of(FAILURES), ImmutableList.of("clean"))),
            ImmutableList.of("clean"));

    private final AbstractRequestParser parser = new AbstractRequestParser() {
        @Override
        public ICommandRequest parse(String[] args) {
            return null;
        }
    };

    /**
     * A subsystem name alone is a help request, and so is a help flag after a subsystem or
     * command. An empty command column is read as null and means the request names only a
     * subsystem.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "--verbose debug support|support|",
            "support -h|support|",
            "support failures|failures|",
            "support failures export --help|failures|export",
            "clean /?||clean"})
    void helpRequestNamesItsSubsystemAndCommand(String args, String subsystem, String command) {
        Optional<IHelpCommandRequest> request = parser.getHelpCommandRequest(ROOT, args.split(" "));
        assertEquals(subsystem, request.get().getSubsystem().getName());
        assertEquals(command, request.get().getCommand());
    }

    /**
     * An unknown name, an extra word after a command, or a command without a help flag gives an
     * empty result rather than an error.
     */
    @ParameterizedTest
    @ValueSource(strings = {"support failures export", "support frob --help", "clean extra --help", "--verbose x"})
    void otherArgumentsAreNoHelpRequest(String args) {
        assertFalse(parser.getHelpCommandRequest(ROOT, args.split(" ")).isPresent());
    }

    /**
     * A malformed common parameter throws instead: --verbose with no level, or an unknown option.
     */
    @ParameterizedTest
    @ValueSource(strings = {"--verbose", "--bogus support"})
    void badCommonParameterFailsTheParse(String args) {
        assertThrows(ParseException.class, () -> parser.getHelpCommandRequest(ROOT, args.split(" ")));
    }
}
