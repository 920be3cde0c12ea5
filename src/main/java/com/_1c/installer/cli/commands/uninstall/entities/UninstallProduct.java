/*
 * Holds one product to uninstall: a required id, an optional version and arch, and an optional
 * component list. The component list can be replaced after construction, which the command-line
 * parser does when a --components option follows a product group.
 */
package com._1c.installer.cli.commands.uninstall.entities;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UninstallProduct {
    private final @Nonnull String id;
    private final @Nullable String version;
    private final @Nullable String arch;
    private @Nullable List<UninstallComponent> components;
    
    public UninstallProduct(@Nonnull String id, @Nullable String version, @Nullable String arch) {
        Preconditions.checkArgument(id != null, "id must be not null");
        
        this.id = id;
        this.version = version;
        this.arch = arch;
    }
    
    public UninstallProduct(@Nonnull String id, @Nullable String version, @Nullable String arch,
            @Nullable List<UninstallComponent> components) {
        Preconditions.checkArgument(id != null, "id must be not null");
        
        this.id = id;
        this.version = version;
        this.arch = arch;
        this.components = components;
    }
    
    public String getId() {
        return id;
    }
    
    public @Nullable String getVersion() {
        return version;
    }
    
    public @Nullable String getArch() {
        return arch;
    }
    
    /**
     * Replaces an unset list with an empty one on first call, then returns a fresh immutable copy
     * each time, so callers cannot change the stored list; a list holding null elements makes the
     * copy throw.
     */
    public @Nonnull List<UninstallComponent> getComponents() {
        if (components == null) {
            components = Collections.emptyList();
        }
        return ImmutableList.copyOf(components);
    }
    
    /**
     * Stores the given reference as is, without copying; the parser passes one list instance to
     * several products.
     */
    public void setComponents(List<UninstallComponent> components) {
        this.components = components;
    }

    @Override
    public String toString() {
        // Prints the raw field, so it shows components=null until components are set or
        // getComponents has run.
        return "UninstallProduct{"
                + "id='" + id + '\'' + ", "
                + "version=" + version + ", "
                + "arch=" + arch + ", "
                + "components=" + components
                + '}';
    }
}
