/*
 * Starts the program as a child JVM through CliRun, each test with its own temp folder as
 * user.home, and checks exit codes and printed text. The tests cover version and help output,
 * unknown commands and parameters, and the log and closed report in the data folder. They also
 * cover handing the run over to a newer installer recorded in the inventory.
 */
package com._1c.installer.cli.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.installer.cli.CliRun;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The start of the program: version, help and start-up errors, run from the built classes.
 */
class StartTest {

    @TempDir
    Path home;

    @Test
    void versionPrintsVersionAndCopyright() throws Exception {
        CliRun run = CliRun.run(home, "--version");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("Installer 1.0.0.\n(c) "), run.toString());
    }

    /**
     * Help is found after common options such as --verbose debug and regardless of case, as --HELP
     * shows.
     */
    @ParameterizedTest
    @ValueSource(strings = {"", "help", "-h", "--HELP", "/?", "--verbose debug --help"})
    void mainHelpIsPrinted(String args) throws Exception {
        // An empty string gives no arguments at all rather than one empty argument, which covers a
        // run with nothing given.
        CliRun run = CliRun.run(home, args.isEmpty() ? new String[0] : args.split(" "));
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("(c) "), run.toString());
        assertTrue(run.out.contains("Usage: 1ce-installer-cli [--verbose LEVEL] COMMAND"), run.toString());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "install --help|1ce-installer-cli install [default | all] --source DIR",
            "uninstall --help|1ce-installer-cli uninstall --file FILE",
            "query --help|1ce-installer-cli query installed",
            "support|A list of subsystems in subsystem \"support\":",
            "support --help|failures    List, export, suppress or clean",
            "support failures --help|A list of commands in subsystem \"failures\":",
            "support failures export --help|--exclude-memory-dumps  Leave memory dumps"})
    void commandHelpIsPrinted(String args, String expected) throws Exception {
        CliRun run = CliRun.run(home, args.split(" "));
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains(expected), run.toString());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "frobnicate|Unknown command \"frobnicate\".",
            "--bogus|Parameter \"--bogus\" is unknown."})
    void startErrorsEndWithCodeOne(String arg, String expected) throws Exception {
        CliRun run = CliRun.run(home, arg);
        assertEquals(1, run.exitCode, run.toString());
        assertTrue(run.out.contains(expected), run.toString());
    }

    @Test
    void runWritesDebugLogAndClosedReport() throws Exception {
        // --verbose debug is what makes the log hold DEBUG entries; --version keeps the run short.
        CliRun run = CliRun.run(home, "--verbose", "debug", "--version");
        assertEquals(0, run.exitCode, run.toString());
        Path data = home.resolve(".1ce-installer");
        List<Path> logs = list(data.resolve("logs"));
        // Exactly one log and one report folder are expected, since each test starts with a fresh
        // temp home.
        assertEquals(1, logs.size());
        assertTrue(Files.readString(logs.get(0)).contains("DEBUG"));
        List<Path> reports = list(data.resolve("reports"));
        assertEquals(1, reports.size());
        // The report folder must hold a file whose text contains CLOSED.
        assertTrue(list(reports.get(0)).stream().anyMatch(this::isClosedStatus), reports.toString());
    }

    @Test
    void newerInstalledInstallerTakesOverTheRun() throws Exception {
        // Builds a jar with no classes. Its manifest starts InstallerCliApp from the test class
        // path, given as file URIs joined by spaces, and its one entry is an installer-info
        // properties file with version 2.0.0.
        Path jar = home.resolve("newer.jar");
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.MAIN_CLASS, InstallerCliApp.class.getName());
        attributes.put(Attributes.Name.CLASS_PATH, Stream.of(CliRun.CLASS_PATH.split(File.pathSeparator))
                .map(entry -> Path.of(entry).toUri().toString()).collect(Collectors.joining(" ")));
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("com/_1c/installer/info/installer-info.properties"));
            out.write("title=Newer\nversion=2.0.0\ncopyright=2026\n".getBytes(StandardCharsets.UTF_8));
        }
        Path data = Files.createDirectories(home.resolve(".1ce-installer"));
        // The inventory names the jar as an installed installer of version 2.0.0, newer than the
        // 1.0.0 that runs this test.
        Files.writeString(data.resolve("inventory.yml"), "installer: {version: 2.0.0, path: '" + jar + "'}\n");

        CliRun run = CliRun.run(home, "--version");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("Installer 2.0.0.\n2026"), run.toString());
        // The exit code passes back through the hand-over: an unknown command still ends with 1.
        assertEquals(1, CliRun.run(home, "frobnicate").exitCode);
    }

    /**
     * Returns false when a file cannot be read, such as a folder, so the search moves on to the
     * next entry.
     */
    private boolean isClosedStatus(Path file) {
        try {
            return Files.readString(file).contains("CLOSED");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Closes the directory stream before returning, as Files.list needs.
     */
    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.collect(Collectors.toList());
        }
    }
}
