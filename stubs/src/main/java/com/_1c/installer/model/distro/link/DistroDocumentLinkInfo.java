package com._1c.installer.model.distro.link;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Stand-in: a link to a document; the path is relative to the installed folder of its owner.
 */
public final class DistroDocumentLinkInfo extends DistroLinkInfo {

    private final Path path;

    public DistroDocumentLinkInfo(String displayName, Path path) {
        super(displayName);
        Preconditions.checkArgument(path != null, "path must not be null");
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
