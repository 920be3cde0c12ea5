/*
 * Mutable holder for a product found in a distribution: id, optional version, arch, component ids
 * and an optional OS user. It is filled either by the full constructor or by the no-argument
 * constructor and setters. Only getComponents adjusts its stored value.
 */
package com._1c.installer.cli.commands.query.entities;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DistroProduct {

    private String id;
    private String version;
    private String arch;
    private List<String> components;
    private QueryOsUser user;

    public DistroProduct() {
    }

    public DistroProduct(String id, @Nullable String version, String arch, @Nullable List<String> components, @Nullable QueryOsUser user) {
        this.id = id;
        this.version = version;
        this.components = components;
        this.user = user;
        this.arch = arch;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nullable
    public String getVersion() {
        return version;
    }

    @Nonnull
    public List<String> getComponents() {
        // A null list is replaced by the immutable empty list and stored, so later calls return
        // that same list, which cannot be modified.
        if (components == null) {
            components = Collections.emptyList();
        }
        return components;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setComponents(List<String> components) {
        this.components = components;
    }

    public void setUser(QueryOsUser user) {
        this.user = user;
    }

    @Nullable
    public QueryOsUser getUser() {
        return user;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }
}
