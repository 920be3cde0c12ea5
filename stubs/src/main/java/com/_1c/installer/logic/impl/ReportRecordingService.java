package com._1c.installer.logic.impl;

import com._1c.installer.app.params.InstallerEnv;
import com._1c.installer.app.params.InstallerParams;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.report.IReportRecordingService;
import com._1c.installer.logic.report.ReportStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in: records this launch's report in {@code ${dataHome}/reports/<launch time>/}: the
 * status in {@code report.properties}, and {@code environment.txt}, {@code distro.txt},
 * {@code inventory.txt} and {@code threads.txt}. The folder is made by the first call of any
 * kind; a failure to record is only logged.
 */
public class ReportRecordingService implements IReportRecordingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportRecordingService.class);

    private static final String ENVIRONMENT_FILE = "environment.txt";
    private static final String DISTRO_FILE = "distro.txt";
    private static final String INVENTORY_FILE = "inventory.txt";
    private static final String THREADS_FILE = "threads.txt";

    private final ReportFolders folders;
    private final InstallerParams params;
    private final Provider<IInstallerInfoService> installerInfo;

    private volatile boolean trackingInventory;

    @Inject
    public ReportRecordingService(ReportFolders folders, InstallerParams params,
            Provider<IInstallerInfoService> installerInfo) {
        this.folders = folders;
        this.params = params;
        this.installerInfo = installerInfo;
    }

    @Override
    public void recordInitialState() {
        record("initial state", dir -> {
        });
    }

    @Override
    public void recordEnvironmentInfo() {
        record("environment", dir -> {
            final StringBuilder text = new StringBuilder();
            try {
                final IInstallerInfoService info = installerInfo.get();
                line(text, "installer", info.getTitle() + " " + info.getVersion());
            } catch (RuntimeException e) {
                line(text, "installer", "unknown (" + e + ")");
            }
            line(text, "launch time", params.getLaunchDateTime());
            line(text, "restart", params.isRestart());
            line(text, "arguments", Arrays.toString(params.getStartupParams()));
            line(text, "java", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
            line(text, "java home", System.getProperty("java.home"));
            line(text, "os", System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                    + System.getProperty("os.arch"));
            line(text, "user", System.getProperty("user.name"));
            line(text, "data home", InstallerEnv.getDataHome());
            line(text, "working directory", System.getProperty("user.dir"));
            line(text, "locale", Locale.getDefault());
            line(text, "charset", Charset.defaultCharset());
            line(text, "processors", Runtime.getRuntime().availableProcessors());
            line(text, "max heap, MB", Runtime.getRuntime().maxMemory() / (1024 * 1024));
            final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            if (os instanceof com.sun.management.OperatingSystemMXBean) {
                line(text, "physical memory, MB",
                        ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize() / (1024 * 1024));
            }
            line(text, "log file", System.getProperty("org.slf4j.simpleLogger.logFile"));
            write(dir.resolve(ENVIRONMENT_FILE), text);
        });
    }

    @Override
    public void recordDistroInfo() {
        record("distro", dir -> {
            final StringBuilder text = new StringBuilder();
            final Path source = params.getSourceDirectory().orElse(null);
            line(text, "source", source == null ? "none" : source);
            line(text, "given by --source", params.isSourceDirectoryDefinedByUser());
            if (source != null) {
                line(text, "source is a directory", Files.isDirectory(source));
                // only the facts of distro.yml: it may hold passwords
                line(text, "distro.yml", describe(source.resolve("distro.yml")));
            }
            write(dir.resolve(DISTRO_FILE), text);
        });
    }

    @Override
    public void recordInitialInventoryVersionAndTrackFollowing() {
        record("inventory", dir -> {
            final StringBuilder text = new StringBuilder();
            line(text, "initial " + ZonedDateTime.now(), describe(inventory()));
            write(dir.resolve(INVENTORY_FILE), text);
            trackingInventory = true;
        });
    }

    @Override
    public void recordThreadStacks() {
        record("thread stacks", dir -> {
            final StringBuilder text = new StringBuilder();
            text.append("Thread stacks at ").append(ZonedDateTime.now()).append(System.lineSeparator());
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                final Thread thread = entry.getKey();
                text.append(System.lineSeparator()).append('"').append(thread.getName()).append('"')
                        .append(thread.isDaemon() ? " daemon" : "").append(" state=").append(thread.getState())
                        .append(System.lineSeparator());
                for (StackTraceElement element : entry.getValue()) {
                    text.append("    at ").append(element).append(System.lineSeparator());
                }
            }
            append(dir.resolve(THREADS_FILE), text);
        });
    }

    @Override
    public void recordFinalState(ReportStatus status) {
        if (status == null) {
            LOGGER.debug("No final state to record");
            return;
        }
        record("final state " + status, dir -> {
            folders.setStatus(dir, status);
            if (trackingInventory) {
                final StringBuilder text = new StringBuilder();
                line(text, "final " + ZonedDateTime.now() + " (" + status + ")", describe(inventory()));
                append(dir.resolve(INVENTORY_FILE), text);
            }
        });
    }

    /**
     * Runs a recording step in this launch's folder; a failure is only logged.
     */
    private void record(String what, ReportStep step) {
        try {
            final Path dir = folders.openCurrentDir();
            step.run(dir);
            LOGGER.debug("Recorded the {} in the report {}", what, dir);
        } catch (Exception e) {
            LOGGER.debug("Cannot record the {} in the report", what, e);
        }
    }

    private static Path inventory() {
        return InstallerEnv.getDataHome().resolve("inventory.yml");
    }

    /**
     * The size, time and SHA-256 of a file, or {@code none}.
     */
    private static String describe(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return "none";
        }
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return Files.size(file) + " bytes, modified " + Files.getLastModifiedTime(file) + ", sha-256 "
                + HexFormat.of().formatHex(digest.digest());
    }

    private static void line(StringBuilder text, String name, Object value) {
        text.append(name).append(": ").append(value).append(System.lineSeparator());
    }

    private static void write(Path file, CharSequence text) throws IOException {
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    private static void append(Path file, CharSequence text) throws IOException {
        Files.writeString(file, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * A recording step in the report folder.
     */
    @FunctionalInterface
    private interface ReportStep {
        void run(Path dir) throws IOException;
    }
}
