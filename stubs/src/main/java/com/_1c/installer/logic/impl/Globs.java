package com._1c.installer.logic.impl;

import com._1c.installer.glob.GlobToRegexpPatternConverter;

import javax.annotation.Nullable;

/**
 * Stand-in helper: matches the id, version and architecture filters, which are globs.
 */
final class Globs {

    private Globs() {
    }

    /**
     * Whether the value matches the glob; a {@code null} glob matches everything.
     */
    static boolean matches(@Nullable String glob, String value) {
        return glob == null || GlobToRegexpPatternConverter.convertGlobToRegexp(glob).matcher(value).matches();
    }
}
