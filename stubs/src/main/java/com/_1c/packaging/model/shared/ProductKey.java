package com._1c.packaging.model.shared;

import com._1c.chassis.gears.versions.SemanticVersion;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in: identifies a product by id, version and architecture; its text form is
 * {@code id@version:arch}, the syntax {@code uninstall} takes.
 */
public final class ProductKey {

    private final String id;
    private final SemanticVersion version;
    private final Architecture architecture;

    public ProductKey(String id, SemanticVersion version, Architecture architecture) {
        Preconditions.checkArgument(id != null && !id.isEmpty(), "id must not be empty");
        Preconditions.checkArgument(version != null, "version must not be null");
        Preconditions.checkArgument(architecture != null, "architecture must not be null");
        this.id = id;
        this.version = version;
        this.architecture = architecture;
    }

    public String getId() {
        return id;
    }

    public SemanticVersion getVersion() {
        return version;
    }

    public Architecture getArchitecture() {
        return architecture;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductKey)) {
            return false;
        }
        ProductKey that = (ProductKey) o;
        return id.equals(that.id) && version.equals(that.version) && architecture == that.architecture;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version, architecture);
    }

    @Override
    public String toString() {
        return id + "@" + version + ":" + architecture.getName();
    }
}
