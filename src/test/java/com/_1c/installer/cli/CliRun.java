package com._1c.installer.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.installer.cli.app.InstallerCliApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@link InstallerCliApp#main} in a child JVM whose {@code user.home} is a given folder, and
 * keeps its output and exit code.
 */
public final class CliRun {

    /** The class path of the built classes and their libraries. */
    public static final String CLASS_PATH = System.getProperty("surefire.test.class.path",
            System.getProperty("java.class.path"));

    /**
     * Both texts are read only after the child has exited, so they hold its whole output.
     */
    public final int exitCode;
    public final String out;
    public final String err;

    private CliRun(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    /**
     * Runs the program with the arguments and an empty standard input.
     */
    public static CliRun run(Path home, String... args) throws IOException, InterruptedException {
        return runWithInput(home, null, args);
    }

    /**
     * Runs the program with the arguments and the given text on standard input.
     */
    public static CliRun runWithInput(Path home, String stdin, String... args) throws IOException, InterruptedException {
        Process process = start(home, args);
        // Writing and then closing stdin gives the child end-of-file. A program that reads input
        // would otherwise wait for more forever.
        process.getOutputStream().write(stdin == null ? new byte[0] : stdin.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        return finish(home, process);
    }

    /**
     * Starts the program; its output goes to files in the home folder.
     */
    public static Process start(Path home, String... args) throws IOException {
        // Uses the JVM running the tests. The user.home flag keeps the child's data inside the
        // given folder.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", CLASS_PATH, InstallerCliApp.class.getName()));
        command.addAll(Arrays.asList(args));
        // Output goes to files rather than pipes, so a child that prints a lot cannot block on a
        // full pipe that nothing reads.
        return new ProcessBuilder(command).directory(home.toFile())
                .redirectOutput(home.resolve("out.txt").toFile())
                .redirectError(home.resolve("err.txt").toFile())
                .start();
    }

    /**
     * Waits for a started program to end by itself.
     */
    public static CliRun finish(Path home, Process process) throws IOException, InterruptedException {
        // The wait is capped at 60 s. A hung child is killed before the assertion fails, so it
        // does not outlive the test.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            process.destroyForcibly().waitFor();
        }
        assertTrue(ended, "the program did not end by itself");
        return new CliRun(process.exitValue(), Files.readString(home.resolve("out.txt")),
                Files.readString(home.resolve("err.txt")));
    }

    @Override
    public String toString() {
        return "exit " + exitCode + "\n--- out:\n" + out + "\n--- err:\n" + err;
    }
}
