package com._1c.chassis.gears.env;

/**
 * Stand-in for the chassis architecture: the processor architectures and their names.
 */
public enum Architecture {
    X86("x86"),
    X86_64("x86_64");

    private final String name;

    Architecture(String name) {
        this.name = name;
    }

    /**
     * The name of the architecture: {@code x86} or {@code x86_64}.
     */
    public String getName() {
        return name;
    }
}
