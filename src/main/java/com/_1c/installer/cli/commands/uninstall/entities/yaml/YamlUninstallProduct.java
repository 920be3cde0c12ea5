/*
 * A mutable bean for one product of a YAML uninstall request. It holds an id, an optional version
 * and architecture, and an optional list of component ids, each null until its setter is called.
 */
package com._1c.installer.cli.commands.uninstall.entities.yaml;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Internal class for YAML uninstallation requests; a missing components list means the whole
 * product.
 */
public class YamlUninstallProduct {

    private String id;
    private String version;
    private String arch;
    private List<String> components;

    /**
     * Not marked nullable, yet it stays null until setId runs; nothing in the bean makes sure it
     * was set.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Nullable
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Nullable
    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    /**
     * The list is returned as it was stored, with no copy, so changes made through it reach the
     * bean.
     */
    @Nullable
    public List<String> getComponents() {
        return components;
    }

    public void setComponents(List<String> components) {
        this.components = components;
    }
}
