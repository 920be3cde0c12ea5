package com._1c.installer.cli.commands.query;

import com._1c.chassis.gears.versions.SemanticVersion;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parameters of a component query
 */
public final class QueryComponent {

    /**
     * The version is stored as text; the SemanticVersion constructor turns a version into text
     * with toString.
     */
    private final String id;
    private final String version;

    /**
     * Query component
     *
     * @param id id query component info,cannot be {@code null}
     * @param version query version of the component
     */
    public QueryComponent(String id, @Nullable String version) {
        // A null id is refused; a null version means any version.
        Preconditions.checkArgument(id != null, "id must be not null");
        this.id = id;
        this.version = version;
    }

    /**
     * Query component
     *
     * @param id id query component info,cannot be {@code null}
     * @param version query version of the component
     */
    public QueryComponent(String id, @Nullable SemanticVersion version) {
        Preconditions.checkArgument(id != null, "id must be not null");
        this.id = id;
        // A null SemanticVersion gives a null version and is not an error.
        this.version = version == null ? null : version.toString();
    }

    /**
     * Returns component id
     *
     * @return component id
     */
    @Nonnull
    public String getId() {
        return id;
    }

    /**
     * Returns component version
     *
     * @return component version
     */
    @Nullable
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "QueryComponent{" + "id='" + id + '\'' + ", version=" + version + '}';
    }
}
