package com._1c.installer.model.installed;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.List;

/**
 * Stand-in: a resolved link to an installed application, with its absolute path and arguments.
 */
public final class InstalledApplicationLinkInfo extends InstalledLinkInfo {

    private final Path path;
    private final List<String> args;

    public InstalledApplicationLinkInfo(String displayName, Path path, List<String> args) {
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
