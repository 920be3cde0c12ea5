package com._1c.installer.model.installed;

import com.google.common.base.Preconditions;

/**
 * Stand-in: a distro link resolved against the installed files: web, document or application.
 */
public abstract class InstalledLinkInfo {

    private final String displayName;

    protected InstalledLinkInfo(String displayName) {
        Preconditions.checkArgument(displayName != null, "displayName must not be null");
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
