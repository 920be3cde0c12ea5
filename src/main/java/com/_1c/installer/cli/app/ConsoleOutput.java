/*
 * Implements IOutput by writing normal messages to System.out and error messages to System.err,
 * with no formatting of its own.
 */
package com._1c.installer.cli.app;

public class ConsoleOutput implements IOutput {

    @Override
    public void print(CharSequence message) {
        System.out.print(message);
    }

    @Override
    public void println(CharSequence message) {
        System.out.println(message);
    }

    @Override
    public void printlnError(CharSequence message) {
        System.err.println(message);
    }
}
