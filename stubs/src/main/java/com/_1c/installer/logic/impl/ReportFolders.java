package com._1c.installer.logic.impl;

import com._1c.installer.app.params.InstallerEnv;
import com._1c.installer.app.params.InstallerParams;
import com._1c.installer.logic.report.ReportDescriptor;
import com._1c.installer.logic.report.ReportInfo;
import com._1c.installer.logic.report.ReportStatus;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stand-in helper shared by the report services: the report folders under
 * {@code ${dataHome}/reports}, one per launch, each with its status in {@code report.properties}.
 */
@Singleton
class ReportFolders {

    /** The status file of a report folder. */
    static final String STATUS_FILE = "report.properties";

    private static final String STATUS_KEY = "status";
    private static final String LAUNCH_KEY = "launch";
    private static final String SUPPRESSED_KEY = "suppressed";
    private static final String PROCESSED_KEY = "processed";
    private static final String LOG_KEY = "log";
    private static final String LOG_FILE_PROPERTY = "org.slf4j.simpleLogger.logFile";
    private static final DateTimeFormatter FOLDER_NAME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final ZonedDateTime launchTime;

    /** This launch's folder, once made. */
    private Path currentDir;

    @Inject
    ReportFolders(InstallerParams params) {
        this.launchTime = params.getLaunchDateTime().atZone(ZoneId.systemDefault());
    }

    /**
     * The folder of all reports; {@code user.home} is read on each call.
     */
    Path reportsHome() {
        return InstallerEnv.getDataHome().resolve("reports");
    }

    /**
     * This launch's folder if it was made.
     */
    synchronized Optional<Path> currentDir() {
        return Optional.ofNullable(currentDir);
    }

    /**
     * This launch's folder, made with the status {@link ReportStatus#OPENED} on the first call.
     */
    synchronized Path openCurrentDir() throws IOException {
        if (currentDir != null && Files.isRegularFile(currentDir.resolve(STATUS_FILE))) {
            return currentDir;
        }
        final Path home = reportsHome();
        Files.createDirectories(home);
        final String name = launchTime.format(FOLDER_NAME_FORMAT);
        for (int i = 1; ; i++) {
            final Path dir = home.resolve(i == 1 ? name : name + "-" + i);
            try {
                Files.createDirectory(dir);
            } catch (FileAlreadyExistsException e) {
                continue;
            }
            final Properties properties = new Properties();
            properties.setProperty(STATUS_KEY, ReportStatus.OPENED.name());
            properties.setProperty(LAUNCH_KEY, launchTime.toString());
            properties.setProperty(SUPPRESSED_KEY, "false");
            properties.setProperty(PROCESSED_KEY, "false");
            final String log = System.getProperty(LOG_FILE_PROPERTY);
            if (log != null) {
                properties.setProperty(LOG_KEY, log);
            }
            write(dir, properties);
            currentDir = dir;
            return dir;
        }
    }

    /**
     * Whether the folder is this launch's.
     */
    synchronized boolean isCurrent(Path dir) {
        return currentDir != null && currentDir.toAbsolutePath().normalize().equals(dir.toAbsolutePath().normalize());
    }

    /**
     * The report in a folder; empty if the folder has no status file or an unreadable one.
     */
    Optional<Report> read(Path dir) {
        final Path file = dir.resolve(STATUS_FILE);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        final Properties properties;
        try {
            properties = load(dir);
        } catch (IOException | IllegalArgumentException e) {
            return Optional.empty();
        }
        final ReportStatus status;
        try {
            status = ReportStatus.valueOf(properties.getProperty(STATUS_KEY, "").trim());
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        ZonedDateTime dateTime;
        try {
            dateTime = ZonedDateTime.parse(properties.getProperty(LAUNCH_KEY, "").trim());
        } catch (DateTimeParseException e) {
            try {
                dateTime = Files.getLastModifiedTime(dir).toInstant().atZone(ZoneId.systemDefault());
            } catch (IOException ex) {
                return Optional.empty();
            }
        }
        final String log = properties.getProperty(LOG_KEY);
        final ReportInfo info = new ReportInfo(status, Boolean.parseBoolean(properties.getProperty(SUPPRESSED_KEY)),
                Boolean.parseBoolean(properties.getProperty(PROCESSED_KEY)));
        return Optional.of(new Report(new ReportDescriptor(dateTime, dir, info), log));
    }

    void setStatus(Path dir, ReportStatus status) throws IOException {
        update(dir, properties -> properties.setProperty(STATUS_KEY, status.name()));
    }

    void setSuppressed(Path dir) throws IOException {
        update(dir, properties -> properties.setProperty(SUPPRESSED_KEY, "true"));
    }

    void setProcessed(Path dir) throws IOException {
        update(dir, properties -> properties.setProperty(PROCESSED_KEY, "true"));
    }

    private synchronized void update(Path dir, Consumer<Properties> change) throws IOException {
        final Properties properties = load(dir);
        change.accept(properties);
        write(dir, properties);
    }

    private static Properties load(Path dir) throws IOException {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve(STATUS_FILE), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Writes the status file through a temporary file, so that it is never seen half written.
     */
    private static void write(Path dir, Properties properties) throws IOException {
        final Path temp = dir.resolve(STATUS_FILE + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            properties.store(writer, "Installer report");
        }
        try {
            Files.move(temp, dir.resolve(STATUS_FILE), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, dir.resolve(STATUS_FILE), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A report and the log file of its launch.
     */
    static final class Report {

        private final ReportDescriptor descriptor;
        private final String logFile;

        Report(ReportDescriptor descriptor, @Nullable String logFile) {
            this.descriptor = descriptor;
            this.logFile = logFile;
        }

        ReportDescriptor descriptor() {
            return descriptor;
        }

        /**
         * The log file of the report's launch, if it was recorded.
         */
        Optional<Path> logFile() {
            try {
                return logFile == null || logFile.isBlank() ? Optional.empty() : Optional.of(Path.of(logFile));
            } catch (RuntimeException e) {
                return Optional.empty();
            }
        }
    }
}
