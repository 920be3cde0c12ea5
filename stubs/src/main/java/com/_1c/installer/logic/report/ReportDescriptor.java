package com._1c.installer.logic.report;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * Stand-in: a launch's report: when the launch was, where its folder is and its status.
 */
public final class ReportDescriptor {

    private final ZonedDateTime reportDateTime;
    private final Path reportDirPath;
    private final ReportInfo reportInfo;

    public ReportDescriptor(ZonedDateTime reportDateTime, Path reportDirPath, ReportInfo reportInfo) {
        this.reportDateTime = Objects.requireNonNull(reportDateTime, "reportDateTime must not be null");
        this.reportDirPath = Objects.requireNonNull(reportDirPath, "reportDirPath must not be null");
        this.reportInfo = Objects.requireNonNull(reportInfo, "reportInfo must not be null");
    }

    /**
     * The launch time of the installer that made the report.
     */
    public ZonedDateTime getReportDateTime() {
        return reportDateTime;
    }

    public Path getReportDirPath() {
        return reportDirPath;
    }

    public ReportInfo getReportInfo() {
        return reportInfo;
    }

    @Override
    public String toString() {
        return reportDirPath + " (" + reportDateTime + ", " + reportInfo + ")";
    }
}
