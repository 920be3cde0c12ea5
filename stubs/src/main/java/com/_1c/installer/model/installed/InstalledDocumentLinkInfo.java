package com._1c.installer.model.installed;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Stand-in: a resolved link to an installed document, with its absolute path.
 */
public final class InstalledDocumentLinkInfo extends InstalledLinkInfo {

    private final Path path;

    public InstalledDocumentLinkInfo(String displayName, Path path) {
        super(displayName);
        Preconditions.checkArgument(path != null, "path must not be null");
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
