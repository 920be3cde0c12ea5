package com._1c.installer.logic.impl;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.CopyrightPeriod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Stand-in helper: reads typed values out of a loaded YAML document; a missing or wrong value is
 * an {@link IOException} whose message names the file, the place and the problem.
 */
final class YamlValues {

    private static final Pattern YEARS = Pattern.compile("(\\d{4})(?:\\s*-\\s*(\\d{4}))?");

    private final String description;

    /**
     * @param description what is read, e.g. {@code distro file /x/distro.yml}
     */
    YamlValues(String description) {
        this.description = description;
    }

    IOException error(String where, String problem) {
        return new IOException("Invalid " + description + ": " + (where.isEmpty() ? "" : where + ": ") + problem);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> map(@Nullable Object value, String where) throws IOException {
        if (!(value instanceof Map)) {
            throw error(where, value == null ? "a mapping is expected, found nothing" : "a mapping is expected");
        }
        for (Object key : ((Map<Object, Object>) value).keySet()) {
            if (!(key instanceof String)) {
                throw error(where, "key " + key + " is not text");
            }
        }
        return (Map<String, Object>) value;
    }

    /**
     * A list; nothing gives an empty list.
     */
    List<Object> list(@Nullable Object value, String where) throws IOException {
        if (value == null) {
            return Collections.emptyList();
        }
        if (!(value instanceof List)) {
            throw error(where, "a list is expected");
        }
        return new ArrayList<>((List<?>) value);
    }

    String string(Map<String, Object> map, String key, String where) throws IOException {
        String value = optString(map, key, where);
        if (value == null || value.isEmpty()) {
            throw error(where, "'" + key + "' is missing");
        }
        return value;
    }

    @Nullable
    String optString(Map<String, Object> map, String key, String where) throws IOException {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Map || value instanceof List) {
            throw error(where, "'" + key + "' must be a single value");
        }
        return String.valueOf(value).trim();
    }

    /**
     * A flag; an omitted one is false.
     */
    boolean bool(Map<String, Object> map, String key, String where) throws IOException {
        Object value = map.get(key);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text);
        }
        throw error(where, "'" + key + "' must be true or false, not " + text);
    }

    long number(Map<String, Object> map, String key, String where, long defaultValue) throws IOException {
        String text = optString(map, key, where);
        if (text == null) {
            return defaultValue;
        }
        try {
            long value = Long.parseLong(text);
            if (value < 0) {
                throw error(where, "'" + key + "' must not be negative");
            }
            return value;
        } catch (NumberFormatException e) {
            throw error(where, "'" + key + "' must be a whole number, not " + text);
        }
    }

    /**
     * A semantic version; an omitted one is {@code defaultValue}, or an error when that is {@code null}.
     */
    SemanticVersion version(Map<String, Object> map, String key, String where,
            @Nullable SemanticVersion defaultValue) throws IOException {
        String text = optString(map, key, where);
        if (text == null) {
            if (defaultValue == null) {
                throw error(where, "'" + key + "' is missing");
            }
            return defaultValue;
        }
        try {
            return SemanticVersion.valueOf(text);
        } catch (IllegalArgumentException e) {
            throw error(where, "'" + key + "' is not a semantic version (such as 1.2.0): " + text);
        }
    }

    /**
     * A copyright period: one year ({@code 2024}) or a range ({@code 2020-2024}).
     */
    CopyrightPeriod copyright(Map<String, Object> map, String key, String where) throws IOException {
        String text = string(map, key, where);
        Matcher matcher = YEARS.matcher(text);
        if (!matcher.matches()) {
            throw error(where, "'" + key + "' must be a year or a range of years, not " + text);
        }
        int first = Integer.parseInt(matcher.group(1));
        int last = matcher.group(2) == null ? first : Integer.parseInt(matcher.group(2));
        if (first > last) {
            throw error(where, "'" + key + "' ends before it starts: " + text);
        }
        return new CopyrightPeriod(first, last);
    }
}
