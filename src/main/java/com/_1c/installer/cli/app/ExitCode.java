package com._1c.installer.cli.app;

/**
 * Enumeration of exit code with integer exit code.
 */
enum ExitCode {

    /**
     * Successfull working.
     */
    OK(0),

    /**
     * Operation preparation failed.
     */
    OPERATION_PREPARATION_FAILED(1),

    /**
     * Operation failed.
     */
    OPERATION_FAILED(2),

    /**
     * Program failed.
     */
    PROGRAM_FAILED(3);

    /**
     * The numeric value passed to System.exit; 0 means success, higher values mean more severe
     * failure.
     */
    private final int code;

    ExitCode(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
