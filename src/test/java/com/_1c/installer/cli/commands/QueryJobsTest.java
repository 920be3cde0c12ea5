/*
 * Checks the query command's YAML output against fixed documents, both for the distro named by
 * --source and for what install left in the temp home. Output goes through documents, which splits
 * and sorts it, so expected lists are written in sorted order. A query that matches nothing shows
 * up as a list holding one empty string.
 */
package com._1c.installer.cli.commands;

import static com._1c.installer.cli.commands.Fixtures.assertRun;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.installer.cli.CliRun;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The {@code query} command: the products of a distro or the installed ones as YAML documents.
 */
class QueryJobsTest {

    /**
     * Opening of demo's document, shared by all cases; each case appends the other component lines
     * and the user block it expects.
     */
    private static final String DEMO = "id: demo\nversion: 1.2.0\narch: x86_64\ncomponents:\n- demo-core@1.2.0\n";
    /**
     * Demo's user block as shown for the distro; the installed view has none.
     */
    private static final String USER = "user:\n  username: demo\n  password: secret\n  description: Demo user\n"
            + "  primary-group: demo\n";

    @TempDir
    Path home;

    @Test
    void distroProductsAreShownAndNarrowed() throws Exception {
        String distro = Fixtures.distro(home);
        // Demo sorts before tools; in the distro demo lists its three components and its default
        // user.
        assertEquals(List.of(DEMO + "- demo-lib@1.2.0\n- demo-extra@1.2.0\n" + USER,
                "id: tools\nversion: 2.0.1\narch: x86_64\ncomponents:\n- tools-cli@2.0.1\n"),
                documents(home, "query", "--source", distro));
        // Narrowing to demo-core keeps the user block but drops the other component lines.
        assertEquals(List.of(DEMO + USER), documents(home, "query", "--source", distro, "demo", "--components",
                "demo-core"));
        // An unknown product or component still exits 0, with output that becomes one empty
        // document.
        assertEquals(List.of(""), documents(home, "query", "--source", distro, "nope"));
        assertEquals(List.of(""), documents(home, "query", "--source", distro, "demo", "--components", "nope"));
    }

    @Test
    void installedProductsAreShownWithTheirComponents() throws Exception {
        assertRun(CliRun.run(home, "install", "--source", Fixtures.distro(home)), 0, "Installation is completed.");
        // After a default install demo has core and lib, and no user block appears.
        List<String> installed = List.of(DEMO + "- demo-lib@1.2.0\n");
        assertEquals(installed, documents(home, "query", "installed"));
        assertEquals(installed, documents(home, "query", "installed", "demo"));
        // The demo:x86_64 key narrows by arch; --components demo-lib leaves only lib, written as
        // DEMO with core swapped for lib.
        assertEquals(List.of(DEMO.replace("core", "lib")), documents(home, "query", "installed", "demo:x86_64",
                "--components", "demo-lib"));
        assertEquals(List.of(""), documents(home, "query", "installed", "tools"));
    }

    /** Runs the query and returns its YAML documents, sorted: their order is not fixed. */
    private static List<String> documents(Path home, String... args) throws Exception {
        CliRun run = CliRun.run(home, args);
        assertRun(run, 0);
        // Stripping and adding one newline makes the last document end like the others. An empty
        // output becomes "\n", mapped to "", so no match gives [""]; e.g. "a\n---\nb" gives
        // ["a\n", "b\n"].
        return Stream.of(run.out.strip().concat("\n").split("---\n")).map(d -> d.equals("\n") ? "" : d).sorted()
                .collect(Collectors.toList());
    }
}
