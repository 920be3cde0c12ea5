package com._1c.installer.logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

/**
 * Stand-in: configures the slf4j-simple backend through its system properties, so that the log
 * goes to a file named after the launch time in the logs folder, at the level given by
 * {@code --verbose} ({@code info} by default). It must run before the first logger is created.
 */
public final class LoggingConfigurator {

    private static final LoggingConfigurator INSTANCE = new LoggingConfigurator();

    private static final String PREFIX = "org.slf4j.simpleLogger.";
    private static final Set<String> LEVELS = Set.of("trace", "debug", "info", "warn", "error", "off");
    private static final String DEFAULT_LEVEL = "info";
    private static final DateTimeFormatter FILE_NAME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private LoggingConfigurator() {
    }

    public static LoggingConfigurator getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the log to {@code logsDir/<launch time>.log} (made unique if such a file is there
     * already) at the given level.
     *
     * @param verbosity  {@code trace}, {@code debug}, {@code info}, {@code warn}, {@code error} or
     *                   {@code off} in any case; {@code null} or another value means {@code info}
     * @param launchTime the launch time of the installer
     * @param logsDir    the logs folder; created if missing
     */
    public synchronized void configure(@Nullable String verbosity, ZonedDateTime launchTime, Path logsDir) {
        final String given = verbosity == null ? DEFAULT_LEVEL : verbosity.trim().toLowerCase(Locale.ROOT);
        final String level = LEVELS.contains(given) ? given : DEFAULT_LEVEL;
        final Path file = logFile(launchTime, logsDir);
        System.setProperty(PREFIX + "defaultLogLevel", level);
        System.setProperty(PREFIX + "logFile", file.toString());
        setIfAbsent("showDateTime", "true");
        setIfAbsent("dateTimeFormat", "yyyy-MM-dd HH:mm:ss.SSS");
        setIfAbsent("showThreadName", "true");
        setIfAbsent("showLogName", "true");
        setIfAbsent("showShortLogName", "false");
        setIfAbsent("levelInBrackets", "true");
        // the backend is configured now, so the first logger may be made
        LoggerFactory.getLogger(LoggingConfigurator.class).debug("Logging to {} at level {}", file, level);
    }

    private static Path logFile(ZonedDateTime launchTime, Path logsDir) {
        Path dir = logsDir.toAbsolutePath();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // the log must not reach the console: another folder is taken instead
            dir = Paths.get(System.getProperty("java.io.tmpdir"), "1ce-installer-logs");
            try {
                Files.createDirectories(dir);
            } catch (IOException ignored) {
                // slf4j-simple falls back to the error stream
            }
        }
        final String name = launchTime.format(FILE_NAME_FORMAT);
        Path file = dir.resolve(name + ".log");
        // a restarted installer has the launch time of the first one and must not overwrite its log
        for (int i = 2; Files.exists(file); i++) {
            file = dir.resolve(name + "-" + i + ".log");
        }
        return file;
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(PREFIX + key) == null) {
            System.setProperty(PREFIX + key, value);
        }
    }
}
