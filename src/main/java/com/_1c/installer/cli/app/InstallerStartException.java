package com._1c.installer.cli.app;

/**
 * Non checked exception which is thrown if installer cannot start.
 */
class InstallerStartException extends RuntimeException {

    /**
     * Caught in main, where it maps to exit code 1 instead of 3.
     */
    InstallerStartException(String message) {
        super(message);
    }

}
