/*
 * Holds one component to uninstall: a required id and an optional version, which the parser leaves
 * null when no '@' part is given.
 */
package com._1c.installer.cli.commands.uninstall.entities;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UninstallComponent {
    private final @Nonnull String id;
    private final @Nullable String version;
    
    public UninstallComponent(@Nonnull String id, @Nullable String version) {
        // A null id fails here with IllegalArgumentException.
        Preconditions.checkArgument(id != null, "id must bew not null");
        this.id = id;
        this.version = version;
    }
    
    public @Nonnull String getId() {
        return id;
    }
    
    public @Nullable String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "UninstallComponent{"
                + "id='" + id + '\'' + ", "
                + "version=" + version
                + '}';
    }

}
