package com._1c.installer.app.params;

import javax.annotation.Nullable;

/**
 * Stand-in: reads named parameters from the command-line arguments.
 */
public final class ParametersUtils {

    private ParametersUtils() {
    }

    /**
     * The value that follows the first occurrence of {@code name} in the arguments.
     *
     * @return the value, or {@code null} if the name is absent or is the last argument
     */
    @Nullable
    public static String getParameter(String[] args, String name) {
        if (args == null || name == null) {
            return null;
        }
        for (int i = 0; i < args.length; i++) {
            if (name.equals(args[i])) {
                return i + 1 < args.length ? args[i + 1] : null;
            }
        }
        return null;
    }
}
