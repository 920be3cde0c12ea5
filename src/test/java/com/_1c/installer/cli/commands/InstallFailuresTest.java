/*
 * Runs install in a child JVM against variants of the example distro and checks the output, exit
 * code, products folder and inventory. A failed precondition stops the run with exit 1 and an
 * empty inventory, and its flag lets the run go on. Errors in parameters, product names, the
 * products document or the required installer version stop the run before anything is copied. A
 * product whose files cannot be copied fails alone with exit 2 while the rest install.
 */
package com._1c.installer.cli.commands;

import static com._1c.installer.cli.commands.Fixtures.DEMO;
import static com._1c.installer.cli.commands.Fixtures.assertNotInOut;
import static com._1c.installer.cli.commands.Fixtures.assertRun;
import static com._1c.installer.cli.commands.Fixtures.installed;
import static com._1c.installer.cli.commands.Fixtures.inventory;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.installer.cli.CliRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * What stops {@code install}: failed preconditions (exit 1 unless their flag is given, then the
 * listener restarts with the confirmation), errors found before installing (exit 1) and a product
 * that fails while the others install (exit 2).
 */
class InstallFailuresTest {

    /**
     * Pairs of texts for Fixtures.distro that mark the distro, the demo product and the Library
     * component unsigned; the first pair alone unsigns just the distro.
     */
    private static final String[] UNSIGNED = {"x86_64\nsigned: true", "x86_64\nsigned: false",
        "1.0.0\n    signed: true\n    user", "1.0.0\n    signed: false\n    user", "Library, signed: true", "Library"};
    /**
     * Replaces the DEMO text so that demo also asks for 999999999 MB of memory, an amount the
     * hardware check is expected to reject.
     */
    private static final String LOW_MEMORY = "    default: true\n    min-memory-mb: 999999999\n"
            + "    installer-version: 1.0.0";
    private static final String FAILED = "Preconditions check failure.";
    private static final String DONE = "Installation is completed.";

    @TempDir
    Path home;

    @Test
    void unsignedItemsStopTheRunOrAreAccepted() throws Exception {
        String distro = Fixtures.distro(home, UNSIGNED);
        String warnings = "There are signature warnings:\n  - Distro \"Test distro\" is not signed.";
        CliRun run = CliRun.run(home, "install", "--source", distro);
        assertRun(run, 1, warnings, "Product \"Demo\" is not signed.", "Component \"Library\" is not signed.",
                "Signature warnings will be ignored if parameter \"--ignore-signature-warnings\" is set.", FAILED);
        // An empty inventory shows that nothing was recorded as installed.
        assertEquals("", inventory(home));

        run = CliRun.run(home, "install", "--source", distro, "--ignore-signature-warnings");
        assertRun(run, 0, warnings, "User confirmed installation regardless of the signature validation warnings.",
                DONE);
        // A default install takes demo's mandatory core and the lib it requires, but not the
        // optional extra, and not tools, which is not the default product.
        assertEquals(Set.of("demo-core-1.2.0", "demo-lib-1.2.0"), installed(home, "components"));
    }

    @Test
    void tooLittleMemoryStopsTheRunOrIsIgnored() throws Exception {
        String distro = Fixtures.distro(home, DEMO, LOW_MEMORY);
        String warning = "Your computer does not meet minimum hardware requirements:\n"
                + "  - Product \"Demo\" needs 999999999 MB of memory";
        CliRun run = CliRun.run(home, "install", "--source", distro);
        assertRun(run, 1, warning, "Hardware checks will be ignored if parameter \"--ignore-hardware-checks\"", FAILED);
        assertEquals("", inventory(home));

        assertRun(CliRun.run(home, "install", "--source", distro, "--ignore-hardware-checks"), 0, warning, DONE);
        assertTrue(inventory(home).contains("id: demo"), inventory(home));
    }

    @Test
    void existingFoldersStopTheRunOrAreOverwrittenWithTheOtherFlags() throws Exception {
        // Unsigns only the distro and raises the memory need, so both the signature check and the
        // hardware check would fail.
        String distro = Fixtures.distro(home, UNSIGNED[0], UNSIGNED[1], DEMO, LOW_MEMORY);
        // A folder where demo-lib will be installed, with a file in it, so the overwrite check
        // finds it.
        Path existing = Files.createDirectories(home.resolve(".1ce-installer/products/components/demo-lib-1.2.0"));
        Path old = Files.writeString(existing.resolve("old.txt"), "old");
        CliRun run = CliRun.run(home, "install", "--source", distro);
        assertRun(run, 1, "These files or directories exists:\n  - " + existing + "\n",
                "To delete existing files and directories use parameter \"--overwrite\".", FAILED);
        // deletion confirmed, then the signature check fails: nothing is deleted or installed
        run = CliRun.run(home, "install", "--source", distro, "--overwrite");
        assertRun(run, 1, "will be removed during installation", "There are signature warnings:", FAILED);
        assertTrue(Files.exists(old));
        assertEquals("", inventory(home));

        // the one restart carries every flag given, so the later checks pass at once
        run = CliRun.run(home, "install", "--source", distro, "--overwrite", "--ignore-signature-warnings",
                "--ignore-hardware-checks");
        assertRun(run, 0, "These files or directories exists and will be removed during installation:\n  - "
                + existing + "\n", DONE);
        assertNotInOut(run, FAILED, "There are signature warnings:", "minimum hardware requirements");
        // After the overwrite, only the distro's lib.txt is in the folder; old.txt is gone.
        assertEquals(Set.of("lib.txt"), installed(home, "components/demo-lib-1.2.0"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "install|Parameter \"--source\" is not set.",
            "install --source EMPTY|Value of a parameter \"--source\" does not indicate to a distro directory, path: ",
            "install --source D nope|Product is not found, ID: \"nope\".",
            "install --source D demo --components nope|Component is not found in product, productId: \"demo\", "
                    + "ID: \"nope\".",
            "install --source NEWER|Product Demo (demo@1.2.0:x86_64) can be installed by "})
    void preparationErrorsInstallNothing(String args, String expected) throws Exception {
        // Every case gets a distro that needs installer 9.0.0, though only the NEWER case uses it.
        String newer = Fixtures.distro(home.resolve("newer"), DEMO, DEMO.replace("1.0.0", "9.0.0"));
        String empty = Files.createDirectories(home.resolve("empty")).toString();
        // Placeholders are swapped for real paths: EMPTY for an empty folder, NEWER for that
        // distro, and D with its spaces for the example distro.
        CliRun run = CliRun.run(home, args.replace("EMPTY", empty).replace("NEWER", newer)
                .replace(" D ", " " + Fixtures.distro(home) + " ").split(" "));
        // Each preparation error is printed after the same header and ends with exit 1.
        assertRun(run, 1, "Cannot execute command.\n", expected);
        assertEquals("", inventory(home));
    }

    @Test
    void aClassNamedInTheProductsDocumentIsNotBuilt() throws Exception {
        CliRun run = CliRun.runWithInput(home, "id: !!java.lang.String demo\n", "install", "--source",
                Fixtures.distro(home), "--file", "-");
        assertRun(run, 1, "Cannot execute command.\nData format error, line: 1, column: 5.");
        assertEquals("", inventory(home));
    }

    @Test
    void productThatCannotBeCopiedFailsAlone() throws Exception {
        String distro = Fixtures.distro(home);
        // A dangling symbolic link inside demo-lib makes copying demo fail, while tools has no
        // such link.
        Path dangling = Files.createSymbolicLink(Path.of(distro, "components/demo-lib/dangling"), home.resolve("no"));
        CliRun run = CliRun.run(home, "install", "all", "--source", distro);
        // install all takes both products; the run ends with exit 2 and names the broken link, and
        // neither the overall completion message nor the links are printed.
        assertRun(run, 2, "Product installation is failed.", "Cannot install Demo 1.2.0: ", dangling.toString(),
                "Product installation is completed.", "Some products has been installed with error.");
        assertNotInOut(run, DONE, "Useful links");
        // Only tools is left installed and recorded; nothing of demo remains, not even demo-core.
        assertEquals(Set.of("tools-cli-2.0.1"), installed(home, "components"));
        assertEquals(Set.of("tools-2.0.1-x86_64"), installed(home, "products"));
        assertFalse(inventory(home).contains("id: demo"), inventory(home));
    }
}
