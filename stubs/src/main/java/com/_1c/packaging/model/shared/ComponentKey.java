package com._1c.packaging.model.shared;

import com._1c.chassis.gears.versions.SemanticVersion;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in: identifies a component by id and version; its text form is {@code id@version}.
 */
public final class ComponentKey {

    private final String id;
    private final SemanticVersion version;

    public ComponentKey(String id, SemanticVersion version) {
        Preconditions.checkArgument(id != null && !id.isEmpty(), "id must not be empty");
        Preconditions.checkArgument(version != null, "version must not be null");
        this.id = id;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public SemanticVersion getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComponentKey)) {
            return false;
        }
        ComponentKey that = (ComponentKey) o;
        return id.equals(that.id) && version.equals(that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version);
    }

    @Override
    public String toString() {
        return id + "@" + version;
    }
}
