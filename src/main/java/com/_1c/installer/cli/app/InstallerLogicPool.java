package com._1c.installer.cli.app;

import com._1c.chassis.gears.concurrent.AbstractManagedExecutorService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.LoggerFactory;

/**
 * Installer logic pool.
 */
public class InstallerLogicPool extends AbstractManagedExecutorService {

    @Inject
    private IOutput output;

    @Override
    protected ExecutorService createExecutor() {
        final ThreadFactory factory = new CliThreadFactory("installer-logic-", output,
                LoggerFactory.getLogger("com._1c.installer.logic"));

        // 'direct handoff' thread pool
        final ExecutorService executorService = new ThreadPoolExecutor(
                0, 500, // up to 500 threads can be requested by installer logic simultaneously
                0, TimeUnit.SECONDS, // idle threads are evicted immediately
                new SynchronousQueue<>(), // tasks are handed off directly to threads
                factory // CLI error handling
        );
        // the executor must not be reconfigured
        return Executors.unconfigurableExecutorService(executorService);
    }

    @Override
    protected void shutdownExecutor() {
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            delegate.shutdown();
            return null;
        });
        try {
            // Shutdown waits indefinitely for running logic tasks to finish.
            delegate.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
