/*
 * Thread factory for the CLI pools. It names threads with a fixed prefix plus a running number,
 * keeps them non-daemon, and reports any uncaught exception both on the user console and through
 * the given logger.
 */
package com._1c.installer.cli.app;

import com._1c.installer.exceptions.Exceptions;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

class CliThreadFactory implements ThreadFactory {

    private final String namePrefix;
    private final IOutput cliOutput;
    private final Logger logger;
    private final AtomicInteger counter = new AtomicInteger();

    CliThreadFactory(String namePrefix, IOutput cliOutput, Logger logger) {
        // emptyToNull turns an empty prefix into null, so both null and empty prefixes fail this
        // check.
        Preconditions.checkArgument(Strings.emptyToNull(namePrefix) != null, "Name prefix must not be null.");
        Preconditions.checkArgument(cliOutput != null, "output must not be null.");
        Preconditions.checkArgument(logger != null, "logger must not be null.");
        this.namePrefix = namePrefix;
        this.cliOutput = cliOutput;
        this.logger = logger;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The counter starts at zero and is incremented before use, so with prefix
        // "installer-cli-" the threads are named "installer-cli-1", "installer-cli-2" and so on.
        final Thread thread = new Thread(r, namePrefix + counter.incrementAndGet());
        // Non-daemon threads keep the JVM running until their tasks end.
        thread.setDaemon(false);
        thread.setUncaughtExceptionHandler((t, ex) -> {
            cliOutput.println(Exceptions.generatePrettyMessage(IMessagesList.Messages.uncaughtException(t), ex));
            logger.warn(ex.getMessage(), ex);
        });
        return thread;
    }
}
