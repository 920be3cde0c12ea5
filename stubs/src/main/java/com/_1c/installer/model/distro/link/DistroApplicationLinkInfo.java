package com._1c.installer.model.distro.link;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.List;

/**
 * Stand-in: a link that runs an application with arguments; the path is relative to the installed
 * folder of its owner.
 */
public final class DistroApplicationLinkInfo extends DistroLinkInfo {

    private final Path path;
    private final List<String> args;

    public DistroApplicationLinkInfo(String displayName, Path path, List<String> args) {
        super(displayName);
        Preconditions.checkArgument(path != null, "path must not be null");
        Preconditions.checkArgument(args != null, "args must not be null");
        this.path = path;
        this.args = ImmutableList.copyOf(args);
    }

    public Path getPath() {
        return path;
    }

    public List<String> getArgs() {
        return args;
    }
}
