package com._1c.installer.glob;

import java.util.regex.Pattern;

/**
 * Stand-in: turns a glob ({@code *} any run of characters, {@code ?} one character) into a regular
 * expression pattern; every other character matches itself.
 */
public final class GlobToRegexpPatternConverter {

    private GlobToRegexpPatternConverter() {
    }

    public static Pattern convertGlobToRegexp(String glob) {
        StringBuilder regexp = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regexp.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regexp.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regexp.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regexp.toString());
    }
}
