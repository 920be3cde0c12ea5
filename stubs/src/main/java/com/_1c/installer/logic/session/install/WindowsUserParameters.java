package com._1c.installer.logic.session.install;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Stand-in: a Windows user to create or update with a product.
 */
public final class WindowsUserParameters implements IUserParameters {

    private final String name;
    private final String password;
    private final String description;
    private final UserAction action;

    private WindowsUserParameters(Builder builder) {
        this.name = builder.name;
        this.password = builder.password;
        this.description = builder.description;
        this.action = builder.action;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UserAction getAction() {
        return action;
    }

    /**
     * Builds {@link WindowsUserParameters}; name and action are required.
     */
    public static final class Builder {

        private String name;
        private String password;
        private String description;
        private UserAction action;

        private Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPassword(@Nullable String password) {
            this.password = password;
            return this;
        }

        public Builder setDescription(@Nullable String description) {
            this.description = description;
            return this;
        }

        public Builder setAction(UserAction action) {
            this.action = action;
            return this;
        }

        public WindowsUserParameters build() {
            Preconditions.checkState(name != null, "name must be set");
            Preconditions.checkState(action != null, "action must be set");
            return new WindowsUserParameters(this);
        }
    }
}
