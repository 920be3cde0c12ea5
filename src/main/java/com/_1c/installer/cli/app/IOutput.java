package com._1c.installer.cli.app;

/**
 * Provides facility to output messages onto user console.
 * <p>
 * The service has to output messages in order to they come.
 * </p>
 */
public interface IOutput {

    /**
     * Print the message into standard output. The method must be thread safe.
     *
     * @param message message
     */
    void print(CharSequence message);

    /**
     * Print the message into standard output. The method must be thread safe.
     *
     * @param message message
     */
    void println(CharSequence message);

    /**
     * Print the specified message into standard error. The method must be thread safe.
     *
     * @param message message
     */
    void printlnError(CharSequence message);
}
