package com._1c.installer.logic.report;

import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/**
 * Stand-in: support actions on the reports of other launches. A failed report is another
 * launch's report whose status is {@link ReportStatus#OPENED},
 * {@link ReportStatus#OPERATION_FAILURE} or {@link ReportStatus#PROGRAM_FAILURE}.
 */
public interface IReportProcessingService {

    /**
     * The failed reports, oldest first.
     *
     * @throws UncheckedIOException if the reports cannot be read
     */
    List<ReportDescriptor> listFailedReports();

    /**
     * Marks the failed reports suppressed.
     */
    CompletableFuture<Void> suppressFailedReports();

    /**
     * Zips the failed reports that are neither suppressed nor processed into a file, then marks them
     * processed. Cancelling the future stops the export and deletes the partial file.
     *
     * @param zipFile            the file to write; its folder is created if missing
     * @param includeMemoryDumps whether {@code *.hprof} files go in too
     * @param progress           told the part done, from 0 to 1
     * @param status             told a line about each report as it is exported
     * @return the exported reports
     */
    CompletableFuture<List<ReportDescriptor>> exportFailedLogs(Path zipFile, boolean includeMemoryDumps,
            DoubleConsumer progress, Consumer<String> status);

    /**
     * Deletes the failed reports.
     *
     * @return whether all of them were deleted
     */
    boolean cleanFailedReports();

    /**
     * Deletes every report but this launch's.
     *
     * @return whether all of them were deleted
     */
    boolean cleanAllReports();
}
