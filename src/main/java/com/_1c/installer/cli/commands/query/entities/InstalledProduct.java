/*
 * Mutable holder for an installed product's id, version, arch and component ids, filled by the
 * single constructor and changed through setters.
 */
package com._1c.installer.cli.commands.query.entities;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class InstalledProduct {

    private String id;

    private String version;

    private String arch;

    private List<String> components;

    public InstalledProduct(String id, String version, String arch, @Nullable List<String> components) {
        this.id = id;
        this.version = version;
        this.arch = arch;
        this.components = components;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Nonnull
    public String getVersion() {
        return version;
    }

    public void setVersion(@Nonnull String version) {
        this.version = version;
    }

    @Nonnull
    public String getArch() {
        return arch;
    }

    public void setArch(@Nonnull String arch) {
        this.arch = arch;
    }

    /**
     * Unlike DistroProduct, a missing component list comes back as null and is not replaced by an
     * empty list.
     */
    @Nullable
    public List<String> getComponents() {
        return components;
    }

    public void setComponents(@Nullable List<String> components) {
        this.components = components;
    }

}
