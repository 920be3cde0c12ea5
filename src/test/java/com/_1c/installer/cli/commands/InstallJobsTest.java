/*
 * Drives the install command end to end through CliRun and checks its console output with
 * assertRun. It then reads back the results on disk through the installed and inventory helpers.
 * Each test gets a fresh temp home, so the distro built by Fixtures.distro and all installer state
 * start empty. Tests that need prior state run install again in the same home. Expected output is
 * given as separate fragments, and installed folders are compared as sets, so order is checked
 * only where a test compares string positions itself.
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
import com._1c.installer.cli.TestDistro;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The jobs of {@code install}, each run in a child JVM against a distro made in a temp folder, and
 * what they select: components by mode and name, mandatory ones, what is installed, default users.
 */
class InstallJobsTest {

    /**
     * Message for one product, while DONE is the overall one, so a run can print COMPLETED without
     * DONE, which the interrupt test relies on.
     */
    private static final String COMPLETED = "Product installation is completed.";
    private static final String DONE = "Installation is completed.";
    /**
     * Folder names under components for the three demo components, each built as id-version.
     */
    private static final Set<String> ALL = Set.of("demo-core-1.2.0", "demo-extra-1.2.0", "demo-lib-1.2.0");

    /**
     * Recreated for each test; the installer's state appears under .1ce-installer inside it, as
     * the paths below show.
     */
    @TempDir
    Path home;

    @Test
    void defaultInstallAddsMandatoryComponentsThenHasNothingToDo() throws Exception {
        String distro = Fixtures.distro(home);
        // No mode and no product names are given; the output reports demo-lib as a missing
        // mandatory component, which is then added.
        CliRun run = CliRun.run(home, "install", "--source", distro);
        Path products = home.resolve(".1ce-installer/products");
        // link lines one by one: "Installation is completed." comes from another thread and may fall among them
        assertRun(run, 0, "Missing mandatory components for product, productKey: \"demo@1.2.0:x86_64\", missing "
                + "components:\nComponent ID: \"demo-lib\", component version: \"1.2.0\".", "Installation is started.",
                "Product installation started:\n      > Demo (1.2.0)\n      > (c) 2020-2024, Example Ltd.", COMPLETED,
                DONE, "Useful links from installed products:\n", "\n- Demo (1.2.0):\n",
                "\n    Home page: https://example.org\n",
                "\n    Readme:    " + products.resolve("products/demo-1.2.0-x86_64/readme.txt") + "\n",
                "\n    - Core (1.2.0):\n",
                "\n        Run: " + products.resolve("components/demo-core-1.2.0/bin/run.sh") + " --fast\n");
        // Only demo-core and the mandatory demo-lib are installed, so demo-extra and tools-cli
        // stay out of this default run.
        assertEquals(Set.of("demo-core-1.2.0", "demo-lib-1.2.0"), installed(home, "components"));
        assertEquals(Set.of("readme.txt"), installed(home, "products/demo-1.2.0-x86_64"));
        // Demo's default user is written to the inventory; the action after it is left unchecked
        // here.
        assertTrue(inventory(home).contains("user:\n    name: demo\n    action: "), inventory(home));

        // Second run in the same home with the same arguments: all is present, so it exits 0
        // without starting an installation.
        run = CliRun.run(home, "install", "--source", distro);
        assertRun(run, 0, "Installation is not required because all specified products and its components are "
                + "already installed.");
        assertNotInOut(run, "Installation is started.");
    }

    @Test
    void installAllTakesEveryProductAndComponent() throws Exception {
        // Mode all takes both products and every component, so no mandatory component can be
        // missing.
        CliRun run = CliRun.run(home, "install", "all", "--source", Fixtures.distro(home));
        assertRun(run, 0, "> Demo (1.2.0)", "> Tools (2.0.1)", DONE);
        assertNotInOut(run, "Missing mandatory components");
        // Four folders: demo core, extra and lib plus tools-cli.
        assertEquals(4, installed(home, "components").size());
    }

    @Test
    void namedComponentGetsTheMandatoryOnes() throws Exception {
        // Only demo-extra is named; core and lib are reported as mandatory and added, giving ALL,
        // and the unnamed tools product stays out of the inventory.
        CliRun run = CliRun.run(home, "install", "--source", Fixtures.distro(home), "demo@1.2.0", "--components",
                "demo-extra");
        assertRun(run, 0, "Component ID: \"demo-core\", component version: \"1.2.0\".",
                "Component ID: \"demo-lib\", component version: \"1.2.0\".", DONE);
        assertEquals(ALL, installed(home, "components"));
        assertFalse(inventory(home).contains("id: tools"), inventory(home));
    }

    @Test
    void productsComeFromFileOrStandardInput() throws Exception {
        String distro = Fixtures.distro(home);
        // Two YAML documents split by ---: demo with only extra named and its own user, then tools
        // with nothing but its id.
        Path file = Files.writeString(home.resolve("in.yml"), "id: demo\ncomponents: [demo-extra]\n"
                + "user: {username: svc, password: pw, description: Svc, primary-group: svc}\n---\nid: tools\n");
        // A separate home for each input source, so the file run and the stdin run do not see each
        // other's installation.
        Path byFile = Files.createDirectories(home.resolve("file"));
        assertRun(CliRun.run(byFile, "install", "--source", distro, "--file", file.toString()), 0, "> Tools", DONE);
        // Demo's three components (extra plus the mandatory core and lib) and tools-cli make four.
        assertEquals(4, installed(byFile, "components").size());
        // The user from the file replaces demo's default user, so the name svc is recorded.
        assertTrue(inventory(byFile).contains("user:\n    name: svc\n"), inventory(byFile));

        Path byStdin = Files.createDirectories(home.resolve("stdin"));
        // --file - reads the YAML from standard input; with no components listed demo gets all
        // three, and user: skip leaves no user block.
        CliRun run = CliRun.runWithInput(byStdin, "id: demo\nuser: skip\n", "install", "--source", distro, "--file",
                "-");
        assertRun(run, 0, "Reading from a standard input stream...", "Standard input stream reading finished.", DONE);
        assertEquals(ALL, installed(byStdin, "components"));
        assertFalse(inventory(byStdin).contains("user:"), inventory(byStdin));
    }

    @Test
    void productsHomeIsWhereFilesGo() throws Exception {
        Path other = home.resolve("elsewhere");
        // --products-home sends component files to another folder.
        assertRun(CliRun.run(home, "install", "--source", Fixtures.distro(home), "tools", "--products-home",
                other.toString()), 0, DONE);
        assertTrue(Files.isRegularFile(other.resolve("components/tools-cli-2.0.1/tools.txt")));
        // The inventory stays under home and records the other path as its first line.
        assertTrue(inventory(home).startsWith("products-home: " + other + "\n"), inventory(home));
    }

    @Test
    void interruptStopsBeforeTheNextProduct() throws Exception {
        // Four products, each with one component holding a large file, so copying takes long
        // enough to send a signal between products.
        StringBuilder yml = new StringBuilder("title: Big\narch: x86_64\nsigned: true\nproducts:\n");
        Path distro = home.resolve("distro");
        for (int i = 1; i <= 4; i++) {
            yml.append(String.format("  - {id: p%d, version: 1.0.0, name: P%1$d, vendor: V, copyright: 2024, default: "
                    + "true, installer-version: 1.0.0, signed: true, components: [{id: c%1$d, version: 1.0.0, name: C,"
                    + " default: true, signed: true}]}\n", i));
            Path dir = Files.createDirectories(distro.resolve("components/c" + i));
            try (RandomAccessFile file = new RandomAccessFile(dir.resolve("big.bin").toFile(), "rw")) {
                // 150L << 20 is 157286400 bytes per file.
                file.setLength(150L << 20);
            }
        }
        TestDistro.write(distro, yml.toString());
        // Started without waiting, so the signal can arrive mid-run; its output is read from
        // out.txt in home while it runs.
        Process process = CliRun.start(home, "install", "--source", distro.toString());
        // Polls at most 3000 times with 5 ms sleeps, about 15 s, stopping once the first product
        // is completed or the process has ended.
        for (int i = 0; i < 3000 && process.isAlive(); i++) {
            if (Files.readString(home.resolve("out.txt")).contains(COMPLETED)) {
                break;
            }
            Thread.sleep(5);
        }
        // On Linux this file has a SigIgn line with the ignored-signal mask in hex, and the value
        // 2 is SIGINT; e.g. a mask of 0000000000000006 gives 6 & 2 = 2, so ignored is true.
        // Without the file ignored stays false.
        Path status = Path.of("/proc", String.valueOf(process.pid()), "status");
        // a JVM started with SIGINT ignored (as its parent had it) keeps ignoring it; SIGTERM runs the same hook
        boolean ignored = Files.exists(status) && Files.readAllLines(status).stream().anyMatch(
                l -> l.startsWith("SigIgn:") && (Long.parseLong(l.substring(7).trim(), 16) & 2) != 0);
        // waitFor waits only for the kill command, not for the installer; CliRun.finish collects
        // the installer.
        new ProcessBuilder("kill", ignored ? "-TERM" : "-INT", String.valueOf(process.pid())).start().waitFor();
        CliRun run = CliRun.finish(home, process);

        // Exit status is 128 plus the signal number: 130 for SIGINT (2), 143 for SIGTERM (15). P1
        // was done before the signal and P4 never started.
        assertRun(run, ignored ? 143 : 130, "Cancellation request is started to process.", "Installation has been cancelled.",
                "Following operations have completed:\n  - Install P1 1.0.0",
                "Following operations have not been started:\n", "  - Install P4 1.0.0 (p4@1.0.0:x86_64)");
        assertNotInOut(run, DONE);
        assertTrue(inventory(home).contains("id: p1"), inventory(home));
        assertFalse(inventory(home).contains("id: p4"), inventory(home));
        // P4's component folder was never created, matching the inventory check above.
        assertFalse(installed(home, "components").contains("c4-1.0.0"));
    }

    /**
     * Each row holds arguments, stdin and expected short names. JUnit turns an empty unquoted cell
     * into null, so rows without stdin pass null. Mode all with --components demo-lib still gets
     * core as mandatory, and a file with only an id takes all components unless the mode is
     * default.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "install --source D demo||core lib",
            "install default --source D demo||core lib",
            "install all --source D demo||core extra lib",
            "install all --source D demo --components demo-lib||core lib",
            "install --source D --file -|id: demo|core extra lib",
            "install default --source D --file -|id: demo|core lib"})
    void modeAndNamesSelectComponents(String args, String stdin, String expected) throws Exception {
        String distro = Fixtures.distro(home);
        // Swapping " D " with spaces around it puts the distro path in place of the placeholder
        // after --source.
        CliRun run = CliRun.runWithInput(home, stdin, args.replace(" D ", " " + distro + " ").split(" "));
        assertRun(run, 0, DONE);
        // Expands short names: "core lib" becomes demo-core-1.2.0 and demo-lib-1.2.0.
        assertEquals(Set.of(expected.replaceAll("(\\w+)", "demo-$1-1.2.0").split(" ")), installed(home, "components"));
        assertEquals(Set.of("demo-1.2.0-x86_64"), installed(home, "products"));
    }

    @Test
    void installedComponentsAreNeitherMissingNorInstalledAgain() throws Exception {
        String distro = Fixtures.distro(home);
        // A default install first leaves demo with core and lib.
        assertRun(CliRun.run(home, "install", "--source", distro), 0, "Missing mandatory components");

        // Naming extra now installs only extra: no mandatory warning, since core and lib are
        // present, and no copying of demo's own files or of core again.
        CliRun run = CliRun.run(home, "install", "--source", distro, "demo", "--components", "demo-extra");
        assertRun(run, 0, "> Demo (1.2.0)", "Installing component Extras 1.2.0", DONE);
        assertNotInOut(run, "Missing mandatory components", "Copying the files of Demo", "Installing component Core");
        assertEquals(3, installed(home, "components").size());

        // Mode all then adds only tools; demo is already there and is not listed for installation.
        run = CliRun.run(home, "install", "all", "--source", distro);
        assertRun(run, 0, "> Tools (2.0.1)", DONE);
        assertNotInOut(run, "> Demo (1.2.0)");
    }

    @Test
    void aSharedDefaultUserGoesToTheFirstProductOnly() throws Exception {
        String distro = Fixtures.distro(home, "name: demo, password", "name: root, password", "copyright: 2024\n",
                "copyright: 2024\n    user: {policy: create-or-update, name: root, password: pw, group: root}\n");
        assertRun(CliRun.run(home, "install", "all", "--source", distro), 0, "> Tools (2.0.1)", DONE);
        // root exists, so the action is UPDATE; tools asks for the same user and gets none
        String inventory = inventory(home);
        assertTrue(inventory.contains("user:\n    name: root\n    action: UPDATE\n"), inventory);
        // The single user block comes before the tools entry, so it belongs to demo, listed first.
        assertTrue(inventory.indexOf("user:") < inventory.indexOf("- id: tools"), inventory);
        // Splitting on "user:" yields one more part than there are matches, e.g. one match gives
        // two parts, hence the minus one.
        assertEquals(1, inventory.split("user:").length - 1, inventory);
    }
}
