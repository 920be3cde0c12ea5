package com._1c.installer.cli.commands.helpers;

/**
 * Lookups in command line arguments.
 */
public final class ParametersUtils {

    /**
     * Returns the index of the first argument equal to the name, ignoring case, or -1 if there is
     * none.
     */
    public static int getParameterIndex(String[] args, String name) {
        // A null array throws, and so does a null element, since each one is dereferenced.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private ParametersUtils() {
        // utility class
    }
}
