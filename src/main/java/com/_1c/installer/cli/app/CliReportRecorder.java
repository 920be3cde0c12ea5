/*
 * Facade over the report recording service that groups its calls by the point they mark in a CLI
 * run: application enter, session open, and one of three endings (normal exit, operation failure,
 * program failure), each writing a final state with its own status.
 */
package com._1c.installer.cli.app;

import com._1c.installer.logic.report.IReportRecordingService;
import com._1c.installer.logic.report.ReportStatus;

import javax.inject.Inject;

/**
 * Mediates recording info to the installer report.
 */
class CliReportRecorder {

    @Inject
    private IReportRecordingService reportRecordingService;

    void recordApplicationEnter() {
        reportRecordingService.recordInitialState();
        reportRecordingService.recordEnvironmentInfo();
    }

    void recordSessionOpen() {
        reportRecordingService.recordDistroInfo();
        reportRecordingService.recordInitialInventoryVersionAndTrackFollowing();
    }

    void recordApplicationExit() {
        reportRecordingService.recordFinalState(ReportStatus.CLOSED);
    }

    void recordOperationFailure() {
        reportRecordingService.recordFinalState(ReportStatus.OPERATION_FAILURE);
    }

    /**
     * Thread stacks are captured before the final state is written, so the report holds them for a
     * program failure.
     */
    void recordApplicationFailure() {
        reportRecordingService.recordThreadStacks();
        reportRecordingService.recordFinalState(ReportStatus.PROGRAM_FAILURE);
    }
}
