package com._1c.chassis.gears.concurrent;

import com._1c.chassis.gears.lifecycle.ILifeCycle;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the chassis managed executor: an {@link ExecutorService} whose {@link #delegate} is
 * made by {@link #createExecutor()} on {@link #initialize()} and stopped by
 * {@link #shutdownExecutor()} on {@link #release()}; every executor method goes to the delegate.
 */
public abstract class AbstractManagedExecutorService implements ExecutorService, ILifeCycle<Exception> {

    /** The executor doing the work; {@code null} before initialization. */
    protected volatile ExecutorService delegate;

    private boolean released;

    /**
     * Makes the executor; called once, on initialization.
     */
    protected abstract ExecutorService createExecutor();

    /**
     * Stops {@link #delegate}; called once, on release.
     */
    protected abstract void shutdownExecutor();

    @Override
    public void initialize() throws Exception {
        synchronized (this) {
            if (delegate != null) {
                throw new IllegalStateException(getClass().getName() + " is already initialized.");
            }
            delegate = createExecutor();
            if (delegate == null) {
                throw new IllegalStateException(getClass().getName() + " created no executor.");
            }
        }
    }

    @Override
    public void release() {
        synchronized (this) {
            if (delegate == null || released) {
                return;
            }
            released = true;
        }
        shutdownExecutor();
    }

    private ExecutorService executor() {
        final ExecutorService executor = delegate;
        if (executor == null) {
            throw new IllegalStateException(getClass().getName() + " is not initialized.");
        }
        return executor;
    }

    @Override
    public void execute(Runnable command) {
        executor().execute(command);
    }

    @Override
    public void shutdown() {
        executor().shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return executor().shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return executor().isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor().isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor().awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return executor().submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return executor().submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return executor().submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return executor().invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        return executor().invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return executor().invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return executor().invokeAny(tasks, timeout, unit);
    }
}
