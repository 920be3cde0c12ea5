package com._1c.installer.exceptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Stand-in: turns an exception into a message for the user.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * The header (if any) on the first line, then the message of the exception and of each of its
     * causes, one a line. Left out: empty messages, the header again, a message that an earlier one
     * already holds, and a message that is only the description of the next cause (what wrapping an
     * exception without a message of its own gives). When no exception has a message, the innermost
     * one is described by its class.
     *
     * @param header the first line, or {@code null}
     * @param e      the exception, or {@code null}
     */
    public static String generatePrettyMessage(@Nullable String header, @Nullable Throwable e) {
        final List<String> lines = new ArrayList<>();
        if (header != null) {
            lines.add(header);
        }
        final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        final List<String> messages = new ArrayList<>();
        Throwable innermost = null;
        for (Throwable current = e; current != null && seen.add(current); current = current.getCause()) {
            innermost = current;
            final String message = current.getMessage();
            if (message == null || message.isBlank()) {
                continue;
            }
            final Throwable cause = current.getCause();
            if (cause != null && message.equals(cause.toString())) {
                continue;
            }
            final String trimmed = message.trim();
            if (!repeats(trimmed, header, messages)) {
                messages.add(trimmed);
            }
        }
        if (messages.isEmpty() && innermost != null) {
            messages.add(innermost.getClass().getName());
        }
        lines.addAll(messages);
        return String.join(System.lineSeparator(), lines);
    }

    /**
     * Whether the message says nothing new: it is the header, or an earlier message holds it.
     */
    private static boolean repeats(String message, @Nullable String header, List<String> earlier) {
        if (message.equals(header)) {
            return true;
        }
        for (String line : earlier) {
            if (line.contains(message)) {
                return true;
            }
        }
        return false;
    }
}
