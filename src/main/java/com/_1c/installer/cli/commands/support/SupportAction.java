/*
 * Lists the actions that SupportCommand.execute dispatches on, each to its own private method.
 */
package com._1c.installer.cli.commands.support;

public enum SupportAction {
    FAILURES_LIST,
    FAILURES_EXPORT,
    FAILURES_SUPPRESS,
    FAILURES_CLEAN,
    CLEAN
}
