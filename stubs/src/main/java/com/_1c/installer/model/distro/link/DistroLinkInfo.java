package com._1c.installer.model.distro.link;

import com.google.common.base.Preconditions;

/**
 * Stand-in: a link declared in a distro for a product or a component: web, document or application.
 */
public abstract class DistroLinkInfo {

    private final String displayName;

    protected DistroLinkInfo(String displayName) {
        Preconditions.checkArgument(displayName != null, "displayName must not be null");
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
