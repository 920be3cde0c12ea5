package com._1c.installer.logic.report;

/**
 * Stand-in: the state of a launch's report.
 */
public enum ReportStatus {
    /** The launch started and has not ended (or ended without saying how). */
    OPENED,
    /** The launch ended normally. */
    CLOSED,
    /** The requested operation failed. */
    OPERATION_FAILURE,
    /** The program failed. */
    PROGRAM_FAILURE
}
