package com._1c.installer.logic.failure;

/**
 * Stand-in: tells what kind of failure an exception is.
 */
public interface IFailureTypeResolver {

    /**
     * Makes instances of the class (and of its subclasses) preparation failures.
     */
    void registerPreparationFailureException(Class<? extends Throwable> exceptionClass);

    /**
     * Whether the exception means that the request could not be prepared: an instance of a
     * registered class.
     */
    boolean isPreparationFailure(Throwable e);

    /**
     * Whether the exception means that the operation failed: neither a preparation failure nor a
     * programming error.
     */
    boolean isOperationFailure(Throwable e);
}
