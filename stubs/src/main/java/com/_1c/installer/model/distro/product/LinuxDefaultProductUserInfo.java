package com._1c.installer.model.distro.product;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Stand-in: the default user of a product on Linux, with its primary group.
 */
public final class LinuxDefaultProductUserInfo implements IDefaultProductUserInfo {

    private final String username;
    private final String password;
    private final String description;
    private final String primaryGroup;
    private final DefaultUserPolicy policy;

    public LinuxDefaultProductUserInfo(String username, @Nullable String password, @Nullable String description,
            @Nullable String primaryGroup, DefaultUserPolicy policy) {
        Preconditions.checkArgument(username != null, "username must not be null");
        Preconditions.checkArgument(policy != null, "policy must not be null");
        this.username = username;
        this.password = password;
        this.description = description;
        this.primaryGroup = primaryGroup;
        this.policy = policy;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Nullable
    @Override
    public String getPassword() {
        return password;
    }

    @Nullable
    @Override
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getPrimaryGroup() {
        return primaryGroup;
    }

    @Override
    public DefaultUserPolicy getPolicy() {
        return policy;
    }
}
