package com._1c.packaging.model.shared;

import java.util.Locale;
import java.util.Optional;

/**
 * Stand-in: the architecture of a product, named {@code x86} or {@code x86_64}.
 */
public enum Architecture {
    X86("x86"),
    X86_64("x86_64");

    private final String name;

    Architecture(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Finds the architecture by its name ({@code x86_64}) or constant ({@code X86_64}), ignoring case.
     */
    public static Optional<Architecture> fromString(String text) {
        if (text == null) {
            return Optional.empty();
        }
        String value = text.trim().toLowerCase(Locale.ROOT);
        for (Architecture arch : values()) {
            if (arch.name.equals(value) || arch.name().toLowerCase(Locale.ROOT).equals(value)) {
                return Optional.of(arch);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
