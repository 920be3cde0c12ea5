package com._1c.installer.model.distro.product;

import javax.annotation.Nullable;

/**
 * Stand-in: the default OS user a product declares ({@code user:} in {@code distro.yml}).
 */
public interface IDefaultProductUserInfo {

    String getUsername();

    @Nullable
    String getPassword();

    @Nullable
    String getDescription();

    DefaultUserPolicy getPolicy();
}
