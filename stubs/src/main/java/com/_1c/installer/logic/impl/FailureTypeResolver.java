package com._1c.installer.logic.impl;

import com._1c.installer.logic.failure.IFailureTypeResolver;

import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;

/**
 * Stand-in: a preparation failure is an instance of a registered class; an operation failure is any
 * other throwable that is not a programming error. A programming error is an {@link Error} or an
 * unchecked exception of the JDK's own {@code java.*} classes, such as {@link NullPointerException};
 * {@link UncheckedIOException} is an I/O failure, so an operation failure. Wrappers (execution,
 * completion, invocation) are judged by their cause.
 */
public class FailureTypeResolver implements IFailureTypeResolver {

    private final Set<Class<? extends Throwable>> preparationFailures = new CopyOnWriteArraySet<>();

    @Override
    public void registerPreparationFailureException(Class<? extends Throwable> exceptionClass) {
        if (exceptionClass == null) {
            throw new IllegalArgumentException("exceptionClass must not be null");
        }
        preparationFailures.add(exceptionClass);
    }

    @Override
    public boolean isPreparationFailure(Throwable e) {
        if (e == null) {
            return false;
        }
        for (Class<? extends Throwable> type : preparationFailures) {
            if (type.isInstance(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isOperationFailure(Throwable e) {
        if (e == null) {
            return false;
        }
        final Throwable failure = unwrap(e);
        return !isPreparationFailure(e) && !isPreparationFailure(failure) && !isProgrammingError(failure);
    }

    private static boolean isProgrammingError(Throwable e) {
        if (e instanceof Error) {
            return true;
        }
        if (e instanceof UncheckedIOException) {
            return false;
        }
        return e instanceof RuntimeException && e.getClass().getName().startsWith("java.");
    }

    private static Throwable unwrap(Throwable e) {
        Throwable current = e;
        for (int depth = 0; depth < 16 && current.getCause() != null && isWrapper(current); depth++) {
            current = current.getCause();
        }
        return current;
    }

    private static boolean isWrapper(Throwable e) {
        return e instanceof ExecutionException || e instanceof CompletionException
                || e instanceof InvocationTargetException || e instanceof UndeclaredThrowableException;
    }
}
