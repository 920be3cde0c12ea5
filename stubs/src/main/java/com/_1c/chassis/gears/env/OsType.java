package com._1c.chassis.gears.env;

/**
 * Stand-in for the chassis OS type.
 */
public enum OsType {
    WINDOWS,
    LINUX,
    MAC_OS,
    /** Any other operating system. */
    OTHER
}
