package com._1c.installer.cli.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.installer.cli.CliRun;
import com._1c.installer.cli.TestDistro;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Distros, the installed state and output checks for the command tests.
 */
final class Fixtures {

    /** Only the product {@code demo} has this text. */
    static final String DEMO = "    default: true\n    installer-version: 1.0.0";

    private Fixtures() {
    }

    /** Writes the example distro into {@code home/distro}, each pair of texts replaced in distro.yml. */
    static String distro(Path home, String... replacements) throws IOException {
        // The example's files are written first, and only distro.yml is rewritten afterwards.
        Path dir = TestDistro.example(home.resolve("distro"));
        String yml = TestDistro.EXAMPLE;
        // Arguments are find-and-replace pairs, so their count must be even. Every occurrence is
        // replaced, so a find text has to be unique to change one spot.
        for (int i = 0; i < replacements.length; i += 2) {
            yml = yml.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(dir.resolve("distro.yml"), yml);
        return dir.toString();
    }

    /** The names in a folder ({@code components}, {@code products}) of the default products home. */
    static Set<String> installed(Path home, String folder) throws IOException {
        // This is the same data folder the installer uses under user.home.
        Path dir = home.resolve(".1ce-installer/products").resolve(folder);
        if (!Files.isDirectory(dir)) {
            return Set.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // The names are collected into a sorted set, so comparing with Set.of ignores listing
            // order.
            return files.map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /** The inventory text, empty when there is none. */
    static String inventory(Path home) throws IOException {
        Path file = home.resolve(".1ce-installer/inventory.yml");
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /** Checks the exit code and that the output holds each text. */
    static void assertRun(CliRun run, int exitCode, String... texts) {
        assertEquals(exitCode, run.exitCode, run.toString());
        for (String text : texts) {
            // The whole run is printed on failure, showing the exit code and stderr as well.
            assertTrue(run.out.contains(text), "no \"" + text + "\" in\n" + run);
        }
    }

    /** Checks that the output holds none of the texts. */
    static void assertNotInOut(CliRun run, String... texts) {
        for (String text : texts) {
            assertFalse(run.out.contains(text), "unexpected \"" + text + "\" in\n" + run);
        }
    }
}
