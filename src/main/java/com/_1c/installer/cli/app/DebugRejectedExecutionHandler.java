/*
 * Rejection handler that only writes a debug log entry, so a refused task is dropped quietly
 * instead of raising RejectedExecutionException as the executor's default policy would.
 */
package com._1c.installer.cli.app;

import com.google.common.base.Preconditions;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;

/**
 * Logs rejected task in debug level and do nothing else.
 */
final class DebugRejectedExecutionHandler implements RejectedExecutionHandler {

    private final Logger logger;

    DebugRejectedExecutionHandler(Logger logger) {
        Preconditions.checkArgument(logger != null, "logger must not be null.");
        this.logger = logger;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // The thread named here is the one that submitted the task, since the executor calls the
        // handler from execute.
        logger.debug("Task " + r.getClass().getName() + " has been rejected by \"" +
                Thread.currentThread().getName() + "\".");
    }
}
