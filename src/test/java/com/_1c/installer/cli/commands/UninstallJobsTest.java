/*
 * Installs the test distro into a fresh temp home, runs uninstall, and checks the messages, the
 * component and product folders left, and the inventory text. Removing some components and
 * removing a whole product print different completion lines, and the successful runs here each end
 * with DONE. Failing cases expect exit code 1 and nothing removed.
 */
package com._1c.installer.cli.commands;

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

/**
 * The {@code uninstall} command: whole products or some of their components, named on the command
 * line or read from YAML, after an installation from a test distro.
 */
class UninstallJobsTest {

    private static final String PRODUCT_DONE = "Product uninstallation is completed.";
    private static final String COMPONENTS_DONE = "Product components uninstallation is completed.";
    private static final String DONE = "Deletion is completed.";
    /**
     * What a default install leaves, and what must remain after a failed uninstall.
     */
    private static final Set<String> DEMO_BASE = Set.of("demo-core-1.2.0", "demo-lib-1.2.0");

    @TempDir
    Path home;

    @Test
    void someComponentsOrTheWholeProductGo() throws Exception {
        install("all");
        // Each product name carries its own --components list. Demo loses only extra, while
        // removing tools-cli, tools' only component, is reported as removing the whole tools
        // product.
        CliRun run = CliRun.run(home, "uninstall", "demo", "--components", "demo-extra", "tools", "--components",
                "tools-cli");
        assertRun(run, 0, "Product's components uninstallation started:\n      > Demo (1.2.0)", COMPONENTS_DONE,
                "Product uninstallation started:\n      > Tools (2.0.1)", PRODUCT_DONE, DONE);
        assertEquals(DEMO_BASE, installed(home, "components"));
        assertEquals(Set.of("demo-1.2.0-x86_64"), installed(home, "products"));
        assertFalse(inventory(home).contains("demo-extra") || inventory(home).contains("id: tools"), inventory(home));

        // Without --components the whole demo product goes, with no component-only step, and the
        // inventory ends with an empty product list.
        run = CliRun.run(home, "uninstall", "demo");
        assertRun(run, 0, "Product uninstallation started:\n      > Demo (1.2.0)", PRODUCT_DONE, DONE);
        assertNotInOut(run, COMPONENTS_DONE);
        assertEquals(Set.of(), installed(home, "components"));
        assertEquals(Set.of(), installed(home, "products"));
        assertTrue(inventory(home).contains("products: []"), inventory(home));
    }

    @Test
    void productsComeFromFileOrStandardInput() throws Exception {
        install("all");
        // One YAML document naming demo and only extra removes just extra, leaving three
        // components.
        Path file = Files.writeString(home.resolve("remove.yml"), "id: demo\ncomponents: [demo-extra]\n");
        assertRun(CliRun.run(home, "uninstall", "--file", file.toString()), 0, COMPONENTS_DONE, DONE);
        assertEquals(3, installed(home, "components").size());

        // Two documents: demo given by a full key and tools by id only; both are removed entirely.
        CliRun run = CliRun.runWithInput(home, "id: demo\nversion: 1.2.0\narch: x86_64\n---\nid: tools\n",
                "uninstall", "--file", "-");
        assertRun(run, 0, "Reading from a standard input stream...", "> Demo (1.2.0)", "> Tools", PRODUCT_DONE, DONE);
        assertEquals(Set.of(), installed(home, "products"));
        assertTrue(inventory(home).contains("products: []"), inventory(home));
    }

    @Test
    void unknownProductsAndComponentsRemoveNothing() throws Exception {
        install("default");
        // Each case exits 1: an unknown id, a key whose arch is not installed, and a component the
        // default install left out.
        assertRun(CliRun.run(home, "uninstall", "nope"), 1, "Not found installed product, ID: \"nope\".");
        assertRun(CliRun.run(home, "uninstall", "demo@1.2.0:x86"), 1,
                "Not found installed product, ID: \"demo\", version: \"1.2.0\", arch: \"x86\".");
        assertRun(CliRun.run(home, "uninstall", "demo", "--components", "demo-extra"), 1,
                "Component does not correspond to any installed product components, productKey: demo@1.2.0:x86_64");
        assertEquals(DEMO_BASE, installed(home, "components"));
    }

    @Test
    void productOfANewerInstallerStays() throws Exception {
        install("default");
        Path inventory = home.resolve(".1ce-installer/inventory.yml");
        // Raises the installer version recorded in the inventory, so this installer refuses to
        // remove demo. Only the start and end of the message are checked, not the text between
        // them.
        Files.writeString(inventory, Files.readString(inventory).replace("installer-version: 1.0.0",
                "installer-version: 9.0.0"));
        assertRun(CliRun.run(home, "uninstall", "demo"), 1, "Product Demo (demo@1.2.0:x86_64) cannot be uninstalled "
                + "by current ", " for product uninstallation.");
        assertEquals(DEMO_BASE, installed(home, "components"));
    }

    /**
     * Installs with the given mode (default or all) and requires the overall completion message.
     */
    private void install(String mode) throws Exception {
        assertRun(CliRun.run(home, "install", mode, "--source", Fixtures.distro(home)), 0, "Installation is completed");
    }
}
