package com._1c.installer.logic.report;

import java.util.Objects;

/**
 * Stand-in: the status of a report and what support has done with it.
 */
public final class ReportInfo {

    private final ReportStatus reportStatus;
    private final boolean failureSuppressed;
    private final boolean failureProcessed;

    public ReportInfo(ReportStatus reportStatus, boolean failureSuppressed, boolean failureProcessed) {
        this.reportStatus = Objects.requireNonNull(reportStatus, "reportStatus must not be null");
        this.failureSuppressed = failureSuppressed;
        this.failureProcessed = failureProcessed;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    /**
     * Whether the user asked not to be told about this failure again.
     */
    public boolean isFailureSuppressed() {
        return failureSuppressed;
    }

    /**
     * Whether this failure was already exported.
     */
    public boolean isFailureProcessed() {
        return failureProcessed;
    }

    @Override
    public String toString() {
        return reportStatus + (failureSuppressed ? ", suppressed" : "") + (failureProcessed ? ", processed" : "");
    }
}
