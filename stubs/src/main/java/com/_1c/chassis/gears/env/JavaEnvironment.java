package com._1c.chassis.gears.env;

import java.util.Locale;

/**
 * Stand-in: the environment as the Java runtime reports it (the {@code os.name} system property).
 */
public class JavaEnvironment implements IEnvironment {

    @Override
    public OsType getOsType() {
        final String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return OsType.WINDOWS;
        }
        if (name.startsWith("linux")) {
            return OsType.LINUX;
        }
        if (name.startsWith("mac") || name.startsWith("darwin")) {
            return OsType.MAC_OS;
        }
        return OsType.OTHER;
    }
}
