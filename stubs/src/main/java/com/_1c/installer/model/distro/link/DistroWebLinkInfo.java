package com._1c.installer.model.distro.link;

import com.google.common.base.Preconditions;

/**
 * Stand-in: a link to a web address.
 */
public final class DistroWebLinkInfo extends DistroLinkInfo {

    private final String url;

    public DistroWebLinkInfo(String displayName, String url) {
        super(displayName);
        Preconditions.checkArgument(url != null, "url must not be null");
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
