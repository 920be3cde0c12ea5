package com._1c.chassis.gears.lifecycle;

/**
 * Stand-in for the chassis lifecycle: a service that is started once and stopped once.
 *
 * @param <E> the exception that starting may throw
 */
public interface ILifeCycle<E extends Exception> {

    /**
     * Starts the service.
     */
    void initialize() throws E;

    /**
     * Stops the service; must not throw.
     */
    void release();
}
