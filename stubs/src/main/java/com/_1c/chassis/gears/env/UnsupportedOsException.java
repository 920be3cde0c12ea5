package com._1c.chassis.gears.env;

/**
 * Stand-in: thrown when something is not supported on the running operating system.
 */
public class UnsupportedOsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedOsException(String message) {
        super(message);
    }
}
