package com._1c.installer.model.installed;

import com.google.common.base.Preconditions;

/**
 * Stand-in: a resolved link to a web address.
 */
public final class InstalledWebLinkInfo extends InstalledLinkInfo {

    private final String url;

    public InstalledWebLinkInfo(String displayName, String url) {
        super(displayName);
        Preconditions.checkArgument(url != null, "url must not be null");
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
