package com._1c.installer.logic.report;

/**
 * Stand-in: records this launch's report, one folder per launch. Recording never throws; a call
 * may come more than once and in any order.
 */
public interface IReportRecordingService {

    /**
     * Makes this launch's report folder, with the status {@link ReportStatus#OPENED}.
     */
    void recordInitialState();

    /**
     * Records the installer, Java and OS of this launch.
     */
    void recordEnvironmentInfo();

    /**
     * Records the distro folder of this launch.
     */
    void recordDistroInfo();

    /**
     * Records the state of the inventory now, and again when the final state is recorded.
     */
    void recordInitialInventoryVersionAndTrackFollowing();

    /**
     * Records the stacks of all threads.
     */
    void recordThreadStacks();

    /**
     * Records how the launch ended.
     */
    void recordFinalState(ReportStatus status);
}
