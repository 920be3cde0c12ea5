package com._1c.installer.logic.impl;

import com._1c.installer.logic.report.IReportProcessingService;
import com._1c.installer.logic.report.ReportDescriptor;
import com._1c.installer.logic.report.ReportInfo;
import com._1c.installer.logic.report.ReportStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in: support actions on the reports of other launches under {@code ${dataHome}/reports}.
 * The export runs on the {@code InstallerLogic} pool and stops, deleting the partial zip, when its
 * future is cancelled; each report goes into the zip as its folder, with the log file of its launch
 * under {@code logs/}.
 */
public class ReportProcessingService implements IReportProcessingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportProcessingService.class);

    private static final Set<ReportStatus> FAILED =
            EnumSet.of(ReportStatus.OPENED, ReportStatus.OPERATION_FAILURE, ReportStatus.PROGRAM_FAILURE);
    private static final String MEMORY_DUMP_SUFFIX = ".hprof";
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final Comparator<ReportFolders.Report> OLDEST_FIRST =
            Comparator.comparing((ReportFolders.Report report) -> report.descriptor().getReportDateTime())
                    .thenComparing(report -> report.descriptor().getReportDirPath());

    private final ReportFolders folders;
    private final ExecutorService executor;

    @Inject
    public ReportProcessingService(ReportFolders folders, @Named("InstallerLogic") ExecutorService executor) {
        this.folders = folders;
        this.executor = executor;
    }

    @Override
    public List<ReportDescriptor> listFailedReports() {
        return failedReports().stream().map(ReportFolders.Report::descriptor).collect(Collectors.toList());
    }

    @Override
    public CompletableFuture<Void> suppressFailedReports() {
        try {
            for (ReportDescriptor report : listFailedReports()) {
                folders.setSuppressed(report.getReportDirPath());
            }
            return CompletableFuture.completedFuture(null);
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Cannot suppress the failed reports", e);
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<List<ReportDescriptor>> exportFailedLogs(Path zipFile, boolean includeMemoryDumps,
            DoubleConsumer progress, Consumer<String> status) {
        final CompletableFuture<List<ReportDescriptor>> future = new CompletableFuture<>();
        try {
            executor.execute(() -> export(future, zipFile.toAbsolutePath().normalize(), includeMemoryDumps,
                    progress, status));
        } catch (RejectedExecutionException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    @Override
    public boolean cleanFailedReports() {
        final List<ReportDescriptor> reports;
        try {
            reports = listFailedReports();
        } catch (UncheckedIOException e) {
            LOGGER.debug("Cannot list the failed reports", e);
            return false;
        }
        return delete(reports.stream().map(ReportDescriptor::getReportDirPath).collect(Collectors.toList()));
    }

    @Override
    public boolean cleanAllReports() {
        final Path home = folders.reportsHome();
        if (!Files.isDirectory(home)) {
            return true;
        }
        final List<Path> dirs;
        try (Stream<Path> entries = Files.list(home)) {
            dirs = entries.filter(Files::isDirectory).filter(dir -> !folders.isCurrent(dir))
                    .collect(Collectors.toList());
        } catch (IOException | UncheckedIOException e) {
            LOGGER.debug("Cannot list the reports in {}", home, e);
            return false;
        }
        return delete(dirs);
    }

    /**
     * The failed reports of other launches, oldest first.
     *
     * @throws UncheckedIOException if the reports folder cannot be read
     */
    private List<ReportFolders.Report> failedReports() {
        final Path home = folders.reportsHome();
        if (!Files.isDirectory(home)) {
            return new ArrayList<>();
        }
        try (Stream<Path> entries = Files.list(home)) {
            return entries.filter(Files::isDirectory)
                    .filter(dir -> !folders.isCurrent(dir))
                    .map(folders::read)
                    .flatMap(Optional::stream)
                    .filter(report -> FAILED.contains(report.descriptor().getReportInfo().getReportStatus()))
                    .sorted(OLDEST_FIRST)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list the reports in " + home, e);
        }
    }

    private boolean delete(List<Path> dirs) {
        boolean deleted = true;
        for (Path dir : dirs) {
            try {
                FileTrees.deleteTree(dir);
            } catch (IOException | UncheckedIOException e) {
                LOGGER.debug("Cannot delete the report {}", dir, e);
                deleted = false;
            }
        }
        return deleted;
    }

    /**
     * The export itself, run on the pool; it completes the future.
     */
    private void export(CompletableFuture<List<ReportDescriptor>> future, Path zipFile, boolean includeMemoryDumps,
            DoubleConsumer progress, Consumer<String> status) {
        boolean zipStarted = false;
        try {
            final List<ReportFolders.Report> reports = failedReports().stream()
                    .filter(report -> !report.descriptor().getReportInfo().isFailureSuppressed())
                    .filter(report -> !report.descriptor().getReportInfo().isFailureProcessed())
                    .collect(Collectors.toList());
            final List<List<ZipItem>> items = new ArrayList<>();
            long total = 0;
            for (ReportFolders.Report report : reports) {
                final List<ZipItem> reportItems = itemsOf(report, includeMemoryDumps);
                items.add(reportItems);
                for (ZipItem item : reportItems) {
                    total += item.weight();
                }
            }
            if (reports.isEmpty()) {
                progress.accept(1.0);
                future.complete(new ArrayList<>());
                return;
            }
            final Path parent = zipFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            zipStarted = true;
            final Progress done = new Progress(total, progress);
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile))) {
                for (int i = 0; i < reports.size(); i++) {
                    checkCancelled(future);
                    final ReportDescriptor descriptor = reports.get(i).descriptor();
                    status.accept("Report of " + descriptor.getReportDateTime().toLocalDateTime().withNano(0)
                            + " (" + descriptor.getReportInfo().getReportStatus().name().toLowerCase(Locale.ROOT)
                            .replace('_', ' ') + "): " + descriptor.getReportDirPath().getFileName());
                    for (ZipItem item : items.get(i)) {
                        checkCancelled(future);
                        zip.putNextEntry(new ZipEntry(item.name));
                        copy(item, zip, future, done);
                        zip.closeEntry();
                    }
                }
            }
            checkCancelled(future);
            final List<ReportDescriptor> exported = new ArrayList<>();
            for (ReportFolders.Report report : reports) {
                final ReportDescriptor descriptor = report.descriptor();
                folders.setProcessed(descriptor.getReportDirPath());
                exported.add(new ReportDescriptor(descriptor.getReportDateTime(), descriptor.getReportDirPath(),
                        new ReportInfo(descriptor.getReportInfo().getReportStatus(),
                                descriptor.getReportInfo().isFailureSuppressed(), true)));
            }
            future.complete(exported);
        } catch (CancellationException e) {
            LOGGER.debug("The export to {} is cancelled", zipFile);
            deletePartial(zipFile, zipStarted);
            future.cancel(false);
        } catch (Exception e) {
            LOGGER.debug("Cannot export the failed reports to {}", zipFile, e);
            deletePartial(zipFile, zipStarted);
            future.completeExceptionally(e);
        }
    }

    /**
     * The files of a report folder and the log of its launch, with their names in the zip.
     */
    private static List<ZipItem> itemsOf(ReportFolders.Report report, boolean includeMemoryDumps) throws IOException {
        final Path dir = report.descriptor().getReportDirPath();
        final String folderName = dir.getFileName().toString();
        final List<ZipItem> items = new ArrayList<>();
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile)
                    .filter(file -> includeMemoryDumps
                            || !file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(MEMORY_DUMP_SUFFIX))
                    .sorted()
                    .forEach(file -> items.add(new ZipItem(file, folderName + "/" + zipName(dir.relativize(file)))));
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        report.logFile().filter(Files::isRegularFile).ifPresent(
                log -> items.add(new ZipItem(log, folderName + "/logs/" + log.getFileName())));
        return items;
    }

    private static String zipName(Path relative) {
        final List<String> parts = new ArrayList<>();
        relative.forEach(part -> parts.add(part.toString()));
        return String.join("/", parts);
    }

    /**
     * Copies a file into the zip, stopping if the export is cancelled.
     */
    private static void copy(ZipItem item, OutputStream out, CompletableFuture<?> future, Progress progress)
            throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0;
        try (InputStream in = Files.newInputStream(item.file)) {
            int read;
            while ((read = in.read(buffer)) >= 0) {
                checkCancelled(future);
                out.write(buffer, 0, read);
                // the weight of a file is its size when listed; it may have grown since
                final long counted = Math.min(read, item.size - copied);
                if (counted > 0) {
                    copied += counted;
                    progress.add(counted);
                }
            }
        }
        progress.add(item.weight() - copied);
    }

    private static void checkCancelled(CompletableFuture<?> future) {
        if (future.isCancelled() || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("The export is cancelled.");
        }
    }

    private static void deletePartial(Path zipFile, boolean zipStarted) {
        if (!zipStarted) {
            return;
        }
        try {
            Files.deleteIfExists(zipFile);
        } catch (IOException e) {
            LOGGER.debug("Cannot delete the partial export {}", zipFile, e);
        }
    }

    /**
     * A file to zip and its name in the zip.
     */
    private static final class ZipItem {

        private final Path file;
        private final String name;
        private final long size;

        ZipItem(Path file, String name) {
            this.file = file;
            this.name = name;
            long fileSize;
            try {
                fileSize = Files.size(file);
            } catch (IOException e) {
                fileSize = 0;
            }
            this.size = fileSize;
        }

        /**
         * The part of the export this file takes: its size, and one for the file itself.
         */
        long weight() {
            return size + 1;
        }
    }

    /**
     * Tells the part done, as the bytes are written, each time it grows by half a percent.
     */
    private static final class Progress {

        private static final double STEP = 0.005;

        private final long total;
        private final DoubleConsumer consumer;
        private long done;
        private double told;

        Progress(long total, DoubleConsumer consumer) {
            this.total = Math.max(total, 1);
            this.consumer = consumer;
        }

        void add(long amount) {
            done += amount;
            final double part = Math.min(1.0, (double) done / total);
            if (part - told >= STEP || (part >= 1.0 && told < 1.0)) {
                told = part;
                consumer.accept(part);
            }
        }
    }
}
