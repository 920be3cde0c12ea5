package com._1c.installer.info;

import com._1c.chassis.gears.versions.SemanticVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in: the title, version and copyright of this build, from the Maven-filtered resource
 * {@code installer-info.properties} next to this class (UTF-8).
 */
public class InstallerInfoService implements IInstallerInfoService {

    private static final String RESOURCE = "installer-info.properties";

    private final String title;
    private final SemanticVersion version;
    private final String copyright;

    public InstallerInfoService() {
        final Properties properties = new Properties();
        try (InputStream stream = InstallerInfoService.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IllegalStateException("No " + RESOURCE + " next to " + InstallerInfoService.class.getName());
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + RESOURCE, e);
        }
        this.title = property(properties, "title");
        this.version = SemanticVersion.valueOf(property(properties, "version"));
        this.copyright = property(properties, "copyright");
    }

    private static String property(Properties properties, String key) {
        final String value = properties.getProperty(key);
        if (value == null || value.contains("${")) {
            throw new IllegalStateException("The build did not set \"" + key + "\" in " + RESOURCE + ": " + value);
        }
        return value.trim();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public SemanticVersion getVersion() {
        return version;
    }

    @Override
    public String getCopyright() {
        return copyright;
    }
}
