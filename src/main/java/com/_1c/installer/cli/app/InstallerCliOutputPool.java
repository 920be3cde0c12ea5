/*
 * Managed executor for CLI output. Tasks wait in an unbounded FIFO queue and run one at a time on
 * a thread named "installer-cli-output", so messages appear in submission order. Rejected tasks
 * are only logged at debug level, and shutdown waits for queued output to finish.
 */
package com._1c.installer.cli.app;

import com._1c.chassis.gears.concurrent.AbstractManagedExecutorService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool for CLI output operations.
 */
public class InstallerCliOutputPool extends AbstractManagedExecutorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstallerCliOutputPool.class);

    @Override
    public void initialize() throws Exception {
        super.initialize();
    }

    @Override
    protected ExecutorService createExecutor() {
        // Core size 0, maximum 1 and an unbounded queue: a worker is created on demand, at most
        // one exists, and with zero keep-alive it ends as soon as the queue is empty.
        final ExecutorService executorService = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), command -> {
            // This thread gets no uncaught-exception handler and takes the daemon status of the
            // thread that creates it.
            final Thread result = new Thread(command);
            result.setName("installer-cli-output");
            return result;
        }, new DebugRejectedExecutionHandler(LOGGER));
        // The wrapper hides the ThreadPoolExecutor setters, so callers cannot resize or
        // reconfigure the pool.
        return Executors.unconfigurableExecutorService(executorService);
    }

    @Override
    protected void shutdownExecutor() {
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            delegate.shutdown();
            return null;
        });
        try {
            // Waits with no practical time limit; an interrupt ends the wait early and restores
            // the thread's interrupt flag.
            delegate.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
