/*
 * Carries out one support action on stored failure reports. execute dispatches the request's
 * SupportAction to a private method that calls IReportProcessingService and prints through
 * IOutput. execute marks the command started under the inherited lock, after which no listener can
 * be set, and notifies a listener before the action and, in a finally block, after it. Only the
 * export is cancellable: its future is kept in exportFailuresFutureRef, so cancel() can reach it
 * while execute waits. The inner ExportFailuresLayout draws the progress bar and keeps late
 * callbacks from printing after the export ends.
 */
package com._1c.installer.cli.commands.support;

import com._1c.installer.cli.app.IOutput;
import com._1c.installer.cli.app.ProgressBar;
import com._1c.installer.cli.commands.CancellableInstallationCommand;
import com._1c.installer.cli.commands.CommandCancellationException;
import com._1c.installer.cli.commands.CommandException;
import com._1c.installer.cli.commands.CommandExecutionException;
import com._1c.installer.cli.commands.ICommandExecutionListener;
import com._1c.installer.cli.commands.IInstallationCommand;
import com._1c.installer.cli.commands.PrettyOutputRenderer;
import com._1c.installer.logic.report.IReportProcessingService;
import com._1c.installer.logic.report.ReportDescriptor;
import com._1c.installer.logic.report.ReportStatus;
import com.google.common.base.Preconditions;

import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

public class SupportCommand extends CancellableInstallationCommand<SupportRequest, SupportResponse>
        implements IInstallationCommand<SupportRequest, SupportResponse> {

    /**
     * Optional; null means no notifications are sent.
     */
    private ICommandExecutionListener listener;

    @Inject private IReportProcessingService reportProcessingService;
    @Inject private IOutput output;
    @Inject @Named("InstallerLocale") private Locale locale;

    /**
     * Holds the export future once it is registered; stays null for every other action, so
     * cancel() then does nothing.
     */
    private AtomicReference<CompletableFuture<List<ReportDescriptor>>> exportFailuresFutureRef = new AtomicReference<>();

    @Override
    public boolean isSessionRequired() {
        return false;
    }

    @Nonnull
    @Override
    public SupportResponse execute(@Nonnull SupportRequest request) throws CommandException {

        Preconditions.checkArgument(request != null, "request must not be null");

        // Once started is set, setExecutionListener refuses any new listener.
        synchronized (lock) {
            started = true;
        }
        if (listener != null) {
            listener.commandExecutionStarted();
        }
        // The finished notification is sent even when an action throws, so a listener sees both
        // start and finish.
        try {
            switch (request.getAction()) {
                case FAILURES_SUPPRESS:
                    suppressFailedReports();
                    break;
                case FAILURES_LIST:
                    listFailedReports();
                    break;
                case FAILURES_EXPORT:
                    exportFailureReports(request.getDumpFailuresPath(), request.isExcludeMemoryDumps());
                    break;
                case FAILURES_CLEAN:
                    cleanFailureReports();
                    break;
                case CLEAN:
                    cleanReports();
                    break;
                default:
                    // not possible
                    throw new IllegalStateException("Unsupported failures action " + request.getAction());
            }

            return new SupportResponse();
        } finally {
            if (listener != null) {
                listener.commandExecutionFinished();
            }
        }
    }

    /**
     * Cancelling the future makes future.get in exportFailureReports throw CancellationException,
     * which is rethrown as CommandCancellationException; before a future is registered the call
     * has no effect.
     */
    @Override
    public void cancel() throws CommandCancellationException {
        // we can cancel only export failures
        CompletableFuture<List<ReportDescriptor>> future = exportFailuresFutureRef.get();
        if (future != null) {
            future.cancel(true);
        }
    }

    @Override
    public void setExecutionListener(ICommandExecutionListener listener) {
        Preconditions.checkArgument(!started, "Listener cannot be set for started command");
        this.listener = listener;
    }

    /**
     * The service reports success as a boolean; on false a CommandExecutionException is thrown and
     * the finished message is not printed.
     */
    private void cleanFailureReports() {
        output.println(IMessagesList.Messages.cleanFailedReportsStarted());

        boolean cleaned = reportProcessingService.cleanFailedReports();

        if (!cleaned) {
            throw new CommandExecutionException(
                    IMessagesList.Messages.cannotCleanFailureReports()
            );
        }
        output.println(IMessagesList.Messages.cleanFailedReportsFinished());
    }

    /**
     * Same pattern as cleanFailureReports, but for all reports through cleanAllReports.
     */
    private void cleanReports() {
        output.println(IMessagesList.Messages.cleanAllReportsStarted());

        boolean cleaned = reportProcessingService.cleanAllReports();

        if (!cleaned) {
            throw new CommandExecutionException(
                    IMessagesList.Messages.cannotCleanReports()
            );
        }
        output.println(IMessagesList.Messages.cleanAllReportsFinished());
    }

    /**
     * An empty filtered list prints a single not-found line instead of the header.
     */
    private void listFailedReports() {
        List<ReportDescriptor> descriptors = getFailureReports();

        if (descriptors.isEmpty()) {
            output.println(IMessagesList.Messages.notFoundFailures());
        }
        else {
            output.println(IMessagesList.Messages.listOfPreviousFailures());
            for (ReportDescriptor descriptor : descriptors) {
                outputFailureReport(descriptor);
            }
        }
    }

    /**
     * Builds one block: a padded Failure item followed by date, type and path sub-items, each
     * preceded by SEPARATOR, the item pad and the item marker. The date is formatted in the MEDIUM
     * localized style for the injected installer locale, and the block is printed with one
     * println.
     */
    private void outputFailureReport(ReportDescriptor descriptor) {
        StringBuilder builder = new StringBuilder();
        final String separator = PrettyOutputRenderer.SEPARATOR;
        // Failure item
        builder.append(PrettyOutputRenderer.padItem(IMessagesList.Messages.failure()));
        // Failure date/time sub-item
        builder.append(separator)
               .append(PrettyOutputRenderer.ITEM_PAD)
               .append(PrettyOutputRenderer.ITEM_START)
               .append(IMessagesList.Messages.date())
               .append(' ')
               .append(descriptor.getReportDateTime()
                                 .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale)));
        // Failure type sub-item
        builder.append(separator)
               .append(PrettyOutputRenderer.ITEM_PAD)
               .append(PrettyOutputRenderer.ITEM_START)
               .append(IMessagesList.Messages.type())
               .append(' ')
               .append(getReportType(descriptor.getReportInfo().getReportStatus()));
        // failure report path
        builder.append(separator)
               .append(PrettyOutputRenderer.ITEM_PAD)
               .append(PrettyOutputRenderer.ITEM_START)
               .append(IMessagesList.Messages.path())
               .append(' ')
               .append(descriptor.getReportDirPath());

        output.println(builder.toString());
    }

    /**
     * Maps a report status to its display text; any status besides the three handled ones ends in
     * IllegalStateException.
     */
    private String getReportType(ReportStatus status) {
        switch (status) {
            case OPENED:
                // Assume that all non closed report are program failures
                return IMessagesList.Messages.programFailure();
            case OPERATION_FAILURE:
                return IMessagesList.Messages.operationFailure();
            case PROGRAM_FAILURE:
                return IMessagesList.Messages.programFailure();
        }
        throw new IllegalStateException("Unexpected report status " + status);
    }

    /**
     * Keeps only reports whose failure is neither suppressed nor processed; an
     * UncheckedIOException from listing becomes a CommandExecutionException that keeps it as
     * cause.
     */
    private List<ReportDescriptor> getFailureReports() {
        try {
            return reportProcessingService.listFailedReports()
                                          .stream()
                                          .filter(descriptor -> !descriptor.getReportInfo().isFailureSuppressed())
                                          .filter(descriptor -> !descriptor.getReportInfo().isFailureProcessed())
                                          .collect(Collectors.toList());
        } catch (UncheckedIOException e) {
            throw new CommandExecutionException(
                    com._1c.installer.cli.commands.IMessagesList.Messages.cannotListFailedReports(), e
            );
        }
    }

    /**
     * Blocks until the service finishes suppressing. Any exception, including ExecutionException,
     * becomes one CommandExecutionException without a cause, and an interrupt is re-flagged on the
     * thread first.
     */
    private void suppressFailedReports() {
        output.println(IMessagesList.Messages.suppressFailureReportsStarted());

        // Suppress all failures
        CompletableFuture<Void> future = reportProcessingService.suppressFailedReports();
        try {

            future.get();
            output.println(IMessagesList.Messages.suppressFailureReportsFinished());
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            throw new CommandExecutionException(IMessagesList.Messages.failedSuppressReport());
        }
    }

    /**
     * Uses the same filter as listing, so with no failures to show nothing is written and only the
     * not-found line is printed.
     */
    private void exportFailureReports(Path exportPath, boolean excludeDumps) {
        List<ReportDescriptor> descriptors = getFailureReports();
        if (descriptors.isEmpty()) {
            output.println(IMessagesList.Messages.notFoundFailures());
            return;
        }

        // A fresh layout per export gives each run its own progress bar and completion flag; the
        // zip goes into exportPath under a fixed prefix plus the current time, made absolute and
        // normalized.
        ExportFailuresLayout layout = new ExportFailuresLayout();

        // Export
        Path filePath = Paths.get(
                exportPath.toString(),
                "1ce-installer-reports-" + dateToString(ZonedDateTime.now()) + ".zip")
                             .toAbsolutePath()
                             .normalize();
        try {
            // exportBegin runs before the service receives the callbacks, so no update can reach
            // the layout before the bar is first drawn.
            layout.exportBegin();
            // Dumps are included unless excluded; progress and status callbacks are bound to this
            // layout.
            CompletableFuture<List<ReportDescriptor>> future = reportProcessingService.exportFailedLogs(
                    filePath,
                    !excludeDumps,
                    layout::exportProgressUpdate,
                    layout::exportStatusUpdate
            );
            // The future is registered and awaited only when no export future was registered on
            // this command before; only then is the end reported.
            if (exportFailuresFutureRef.compareAndSet(null, future)) {
                future.get();
                layout.exportEnd(filePath);
            }
        } catch (InterruptedException | CancellationException e) {
            layout.exportInterrupted();
            throw new CommandCancellationException(IMessagesList.Messages.exportFailuresIsInterrupted());
        } catch (ExecutionException | UncheckedIOException e) {
            layout.exportError();
            throw new CommandExecutionException(IMessagesList.Messages.cannotExportFailureReports(), e);
        }
    }

    /**
     * 'yyy' prints the whole year (only 'yy' shortens it to two digits), and 'Z' appends the
     * offset as +HHMM, e.g. +0000.
     */
    private static String dateToString(ZonedDateTime dateTime) {
        return dateTime.format(
                DateTimeFormatter.ofPattern("yyyMMdd'T'HHmmssZ")
        );
    }

    /**
     * Console rendering for one export run. The update methods and the three ending methods
     * synchronize on the layout, so a status line or bar redraw never interleaves with the final
     * messages.
     */
    class ExportFailuresLayout {
        /**
         * Reset by exportBegin and set by the ending methods; once true, progress and status
         * callbacks that arrive late print nothing.
         */
        private boolean isExportCompleted;
        private ProgressBar progressBar = new ProgressBar(IMessagesList.Messages.exportFailureReportsStatus(), 64);

        void exportBegin() {
            isExportCompleted = false;
            output.println(IMessagesList.Messages.exportFailureReportsStarted());
            output.print(progressBar.step(0.0));
        }

        void exportEnd(Path filePath) {
            synchronized (this) {
                isExportCompleted = true;
                output.print(progressBar.erase(0));
                output.println(IMessagesList.Messages.exportFailureReportsFinished());
                separator();
                output.println(IMessagesList.Messages.exportedFile(filePath));
            }
        }

        void exportInterrupted() {
            synchronized (this) {
                isExportCompleted = true;
                output.print(progressBar.erase(0));
            }
        }

        void exportError() {
            synchronized (this) {
                isExportCompleted = true;
                output.print(progressBar.erase(0));
            }
        }

        /**
         * Puts the status on its own line above the bar: erase the bar, print the status, then
         * redraw the bar with step().
         */
        void exportStatusUpdate(String status) {
            synchronized (this) {
                if (!isExportCompleted) {
                    output.print(progressBar.erase(0));
                    output.println(PrettyOutputRenderer.startItem(status));
                    output.print(progressBar.step());
                }
            }
        }

        /**
         * Redraws the bar in place at the given progress by erasing it first.
         */
        void exportProgressUpdate(double progress) {
            synchronized (this) {
                if (!isExportCompleted) {
                    output.print(progressBar.erase(0));
                    output.print(progressBar.step(progress));
                }
            }
        }

        private void separator() {
            output.print(PrettyOutputRenderer.SEPARATOR);
        }
    }
}
