/*
 * Checks the support failures subcommands and support clean, plus the warning that install,
 * uninstall and query print, against report folders under .1ce-installer/reports. Most tests seed
 * that folder with report, writing a report.properties with a status and optional suppressed or
 * processed lines. One test makes real failures instead, through a failing install and a killed
 * one. Each launch also records its own report, so the clean tests expect one extra closed folder.
 */
package com._1c.installer.cli.commands.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.installer.cli.CliRun;
import com._1c.installer.cli.TestDistro;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The support jobs (list, export, suppress and clean failure reports) and the warning of
 * install, uninstall and query about unprocessed failures, run from the built classes.
 */
class SupportJobsTest {

    /**
     * End of the line printed when nothing is listed; the count before it is not checked.
     */
    private static final String NONE = " failures found.";
    /**
     * Warning text that must appear on standard error only.
     */
    private static final String WARNING = " has unprocessed previous failures.";
    /**
     * Multi-line messages are joined with the platform separator, so expected text uses it too.
     */
    private static final String NL = System.lineSeparator();

    @TempDir
    Path home;

    @Test
    void listShowsFailuresOfFailedAndKilledRuns() throws Exception {
        CliRun run = CliRun.run(home, "support", "failures", "list");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains(NONE), run.toString());

        Path distro = TestDistro.example(home.resolve("distro"));
        // The dangling symbolic link in demo-core makes this install fail with exit code 2,
        // leaving a report with status OPERATION_FAILURE.
        Files.createSymbolicLink(distro.resolve("components/demo-core/broken"), distro.resolve("nowhere"));
        CliRun failed = CliRun.run(home, "install", "--source", distro.toString());
        assertEquals(2, failed.exitCode, failed.toString());

        // This install waits for YAML on standard input; once it prints that it is reading, it is
        // killed, so its report stays OPENED.
        Process killed = CliRun.start(home, "install", "--source", distro.toString(), "--file", "-");
        // Polls at most 300 times with 100 ms sleeps, about 30 s.
        for (int i = 0; i < 300 && !Files.readString(home.resolve("out.txt")).contains("Reading from"); i++) {
            Thread.sleep(100);
        }
        killed.destroyForcibly().waitFor();

        run = CliRun.run(home, "support", "failures", "list");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.startsWith("List of previous failures:"), run.toString());
        // Two failures: the failed install and the killed one. The list runs of this test are not
        // counted.
        assertEquals(2, run.out.split("Failure:").length - 1, run.toString());
        assertTrue(run.out.contains("- Date: "), run.toString());
        assertTrue(run.out.contains(entry("Operation failure", reportWithStatus("OPERATION_FAILURE"))), run.toString());
        assertTrue(run.out.contains(entry("Program failure", reportWithStatus("OPENED"))), run.toString());
    }

    @Test
    void listCountsOnlyUnsuppressedUnprocessedFailedReports() throws Exception {
        // Dated names in the same pattern as real report folders; their sort order follows the
        // dates.
        Path opened = report("20200101-000000-000", "status=OPENED");
        Path operation = report("20200102-000000-000", "status=OPERATION_FAILURE");
        Path program = report("20200103-000000-000", "status=PROGRAM_FAILURE");
        Path closed = report("20200104-000000-000", "status=CLOSED");
        Path suppressed = report("20200105-000000-000", "status=OPERATION_FAILURE\nsuppressed=true");
        Path processed = report("20200106-000000-000", "status=PROGRAM_FAILURE\nprocessed=true");
        CliRun run = CliRun.run(home, "support", "failures", "list");
        assertEquals(0, run.exitCode, run.toString());
        // Only OPENED, OPERATION_FAILURE and PROGRAM_FAILURE reports without suppressed or
        // processed count, and OPENED is shown as a program failure.
        assertEquals(3, run.out.split("Failure:").length - 1, run.toString());
        assertTrue(run.out.contains(entry("Program failure", opened)), run.toString());
        assertTrue(run.out.contains(entry("Operation failure", operation)), run.toString());
        assertTrue(run.out.contains(entry("Program failure", program)), run.toString());
        for (Path left : List.of(closed, suppressed, processed)) {
            assertFalse(run.out.contains(left.toString()), run.toString());
        }
    }

    @Test
    void installUninstallAndQueryWarnAboutFailures() throws Exception {
        // One OPENED report makes each command warn on standard error while still exiting 0;
        // uninstall demo works because install ran first in the same home.
        report("20200101-000000-000", "status=OPENED");
        Path distro = TestDistro.example(home.resolve("distro"));
        String[][] commands = {{"install", "--source", distro.toString()}, {"uninstall", "demo"},
                {"query", "installed"}};
        for (String[] command : commands) {
            CliRun run = CliRun.run(home, command);
            assertEquals(0, run.exitCode, run.toString());
            assertTrue(run.err.contains(WARNING), run.toString());
            assertFalse(run.out.contains(WARNING), run.toString());
        }
    }

    @Test
    void suppressHidesFailuresFromListAndWarning() throws Exception {
        report("20200101-000000-000", "status=PROGRAM_FAILURE");
        // Suppressing marks the report, so it no longer appears in the list or the warning.
        CliRun run = CliRun.run(home, "support", "failures", "suppress");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("Suppress failure reports is started..." + NL
                + "Suppress failure reports is finished."), run.toString());
        assertNoFailuresLeft();
    }

    @Test
    void exportZipsReportsWithDumpsIntoDirectory() throws Exception {
        // One exportable report with two extra files, and two that export skips because they are
        // suppressed or processed.
        Path failed = report("20200101-000000-000", "status=OPERATION_FAILURE", "heap.hprof", "environment.txt");
        Path suppressed = report("20200102-000000-000", "status=OPENED\nsuppressed=true");
        Path processed = report("20200103-000000-000", "status=OPENED\nprocessed=true");
        Path dir = home.resolve("exports");
        CliRun run = CliRun.run(home, "support", "failures", "export", "--directory", dir.toString());
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.startsWith("Export failure reports is started." + NL + "Export failure reports: "),
                run.toString());
        // Progress is drawn as a full bar of 64 hash marks.
        assertTrue(run.out.contains("[" + "#".repeat(64) + "]"), run.toString());
        assertTrue(run.out.contains("(operation failure): " + failed.getFileName()), run.toString());
        assertTrue(run.out.contains("Export failure reports is finished."), run.toString());
        Path zip = singleZip(dir);
        assertTrue(run.out.contains("Exported failure reports file is " + zip + "."), run.toString());
        List<String> names = zipEntries(zip);
        assertTrue(names.containsAll(List.of(failed.getFileName() + "/report.properties",
                failed.getFileName() + "/heap.hprof", failed.getFileName() + "/environment.txt")), names.toString());
        assertFalse(names.stream().anyMatch(name -> name.startsWith(suppressed.getFileName().toString())
                || name.startsWith(processed.getFileName().toString())), names.toString());

        // After an export the report no longer counts as a failure: a second export finds none and
        // starts nothing.
        run = CliRun.run(home, "support", "failures", "export", "--directory", dir.toString());
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains(NONE), run.toString());
        assertFalse(run.out.contains("Export failure reports is started."), run.toString());
        assertNoFailuresLeft();
    }

    @Test
    void exportWithoutDirectoryWritesCurrentFolderAndExcludesDumps() throws Exception {
        Path failed = report("20200101-000000-000", "status=OPENED", "heap.hprof", "threads.txt");
        // --exclude-memory-dumps drops heap.hprof but keeps other files; with no --directory the
        // zip is written to home, the working folder.
        CliRun run = CliRun.run(home, "support", "failures", "export", "--exclude-memory-dumps");
        assertEquals(0, run.exitCode, run.toString());
        Path zip = singleZip(home);
        assertTrue(run.out.contains("Exported failure reports file is " + zip + "."), run.toString());
        assertEquals(List.of(failed.getFileName() + "/report.properties", failed.getFileName() + "/threads.txt"),
                zipEntries(zip));
    }

    @Test
    void failuresCleanDeletesOnlyFailedReports() throws Exception {
        // OPENED and suppressed PROGRAM_FAILURE reports are removed, and the CLOSED one stays. The
        // folder of this launch is also left.
        Path closed = report("20200101-000000-000", "status=CLOSED");
        report("20200102-000000-000", "status=OPENED");
        report("20200103-000000-000", "status=PROGRAM_FAILURE\nsuppressed=true");
        CliRun run = CliRun.run(home, "support", "failures", "clean");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("Cleaning failed reports started..." + NL + "Cleaning failed reports finished."),
                run.toString());
        List<Path> left = reports();
        assertEquals(2, left.size(), left.toString());
        assertTrue(left.contains(closed), left.toString());
        left.remove(closed);
        assertLaunchReport(left.get(0));
    }

    @Test
    void cleanDeletesAllReportsButThisLaunchs() throws Exception {
        report("20200101-000000-000", "status=CLOSED");
        report("20200102-000000-000", "status=OPERATION_FAILURE");
        CliRun run = CliRun.run(home, "support", "clean");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("Cleaning all reports started..." + NL + "Cleaning all reports finished."),
                run.toString());
        List<Path> left = reports();
        assertEquals(1, left.size(), left.toString());
        assertLaunchReport(left.get(0));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "support failures frob|Parameters for command \"support\" are not specified.",
            "support frob|Parameter \"frob\" is unknown.",
            "support failures export --directory|Value for parameter \"--directory\" is not set.",
            "support failures list extra|Parameter \"extra\" is unknown."})
    void badSupportCommandsEndWithCodeOne(String args, String expected) throws Exception {
        CliRun run = CliRun.run(home, args.split(" "));
        assertEquals(1, run.exitCode, run.toString());
        assertTrue(run.out.contains("Cannot execute command." + NL + expected), run.toString());
    }

    @Test
    void bareFailuresPrintsItsHelp() throws Exception {
        // Without a subcommand, failures prints its help and exits 0 instead of failing.
        CliRun run = CliRun.run(home, "support", "failures");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.startsWith("A list of commands in subsystem \"failures\":"), run.toString());
        assertFalse(run.out.contains("Cannot execute command."), run.toString());
    }

    /**
     * Checks that {@code list} shows no failures and {@code query} gives no warning.
     */
    private void assertNoFailuresLeft() throws Exception {
        CliRun run = CliRun.run(home, "support", "failures", "list");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains(NONE), run.toString());
        run = CliRun.run(home, "query", "installed");
        assertEquals(0, run.exitCode, run.toString());
        assertFalse(run.err.contains(WARNING), run.toString());
    }

    /**
     * Formats one list entry as printed: the type line, then the indented path line.
     */
    private static String entry(String type, Path dir) {
        return "- Type: " + type + NL + "      - Path: " + dir + NL;
    }

    /**
     * Writes a report folder of another launch with the given status lines and files.
     */
    private Path report(String name, String properties, String... files) throws IOException {
        Path dir = Files.createDirectories(home.resolve(".1ce-installer/reports").resolve(name));
        Files.writeString(dir.resolve("report.properties"), properties + "\n");
        for (String file : files) {
            Files.writeString(dir.resolve(file), file);
        }
        return dir;
    }

    private List<Path> reports() throws IOException {
        try (Stream<Path> dirs = Files.list(home.resolve(".1ce-installer/reports"))) {
            // Sorted and collected into an ArrayList, so callers can compare in order and remove
            // entries.
            return dirs.sorted().collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * Requires exactly one report with the given status. Matching "status=" plus the status and a
     * newline keeps OPENED from matching a longer status.
     */
    private Path reportWithStatus(String status) throws IOException {
        List<Path> found = new ArrayList<>();
        for (Path dir : reports()) {
            if (Files.readString(dir.resolve("report.properties")).contains("status=" + status + "\n")) {
                found.add(dir);
            }
        }
        assertEquals(1, found.size(), status + " " + found);
        return found.get(0);
    }

    /**
     * Checks that a folder is the report the launch itself recorded and closed.
     */
    private static void assertLaunchReport(Path dir) throws IOException {
        assertTrue(Files.exists(dir.resolve("environment.txt")), dir.toString());
        assertTrue(Files.readString(dir.resolve("report.properties")).contains("status=CLOSED"), dir.toString());
    }

    /**
     * Requires exactly one zip in the folder and returns it; other files there are ignored.
     */
    private static Path singleZip(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> zips = files.filter(file -> file.toString().endsWith(".zip")).collect(Collectors.toList());
            assertEquals(1, zips.size(), zips.toString());
            return zips.get(0);
        }
    }

    /**
     * Entry names are sorted, so lists compare regardless of the order in the archive.
     */
    private static List<String> zipEntries(Path zip) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            return file.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
        }
    }
}
