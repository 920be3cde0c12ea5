/*
 * Managed executor that runs CLI tasks one at a time on threads from CliThreadFactory, so an
 * uncaught exception in a task is shown on the console and logged under the com._1c.installer.cli
 * logger. Tasks beyond the running one wait in an unbounded queue. Tasks refused after shutdown
 * are only logged at debug level.
 */
package com._1c.installer.cli.app;

import com._1c.chassis.gears.concurrent.AbstractManagedExecutorService;
import com.google.common.base.Preconditions;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CLI pool.
 */
class InstallerCliPool extends AbstractManagedExecutorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstallerCliPool.class);

    @Inject
    private IOutput output;

    @Override
    public void initialize() throws Exception {
        // Fails with IllegalArgumentException if injection left the output unset.
        Preconditions.checkArgument(output != null, "cli output must not be null.");
        super.initialize();
    }

    @Override
    protected ExecutorService createExecutor() {
        // At most one worker, created on demand and dropped as soon as the queue is empty (core 0,
        // keep-alive 0); each new worker takes the next number, so names run installer-cli-1,
        // installer-cli-2 as threads are recreated.
        final ExecutorService executorService = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new CliThreadFactory("installer-cli-", output, LoggerFactory.getLogger("com._1c.installer.cli")),
                new DebugRejectedExecutionHandler(LOGGER));
        return Executors.unconfigurableExecutorService(executorService);
    }

    @Override
    protected void shutdownExecutor() {
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            delegate.shutdown();
            return null;
        });
        try {
            // Blocks until queued commands finish; on interrupt the flag is restored and shutdown
            // returns without waiting further.
            delegate.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
