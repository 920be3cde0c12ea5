package com._1c.installer.model.installed;

import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;

/**
 * Stand-in: a component installed on the target host; equal by key.
 */
public final class InstalledComponentInfo {

    private final ComponentKey key;

    public InstalledComponentInfo(ComponentKey key) {
        Preconditions.checkArgument(key != null, "key must not be null");
        this.key = key;
    }

    public ComponentKey getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof InstalledComponentInfo && key.equals(((InstalledComponentInfo) o).key));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
