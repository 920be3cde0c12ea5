/*
 * Managed executor for notifications from installer logic. One worker at a time takes tasks from
 * an unbounded FIFO queue, so notifications run in submission order. Threads come from
 * CliThreadFactory, so uncaught errors reach the console and the com._1c.installer.logic logger.
 */
package com._1c.installer.cli.app;

import com._1c.chassis.gears.concurrent.AbstractManagedExecutorService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.LoggerFactory;

/**
 * Pool which executes all outputs from installer logic.
 */
public class InstallerLogicNotifierPool extends AbstractManagedExecutorService {

    @Inject
    private IOutput output;

    @Override
    protected ExecutorService createExecutor() {
        final ThreadFactory factory = new CliThreadFactory("installer-logic-notifier-", output,
                LoggerFactory.getLogger("com._1c.installer.logic"));
        // No rejection handler is passed, so the default abort policy applies and a task submitted
        // after shutdown throws RejectedExecutionException.
        final ExecutorService delegate = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), factory
        );
        // the executor must not be reconfigured
        return Executors.unconfigurableExecutorService(delegate);
    }

    @Override
    protected void shutdownExecutor() {
        // shutdown stops new submissions but lets queued notifications run; the wait below lets
        // them drain.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            delegate.shutdown();
            return null;
        });
        try {
            // An interrupt ends the wait early and sets the thread's interrupt flag again for the
            // caller.
            delegate.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
