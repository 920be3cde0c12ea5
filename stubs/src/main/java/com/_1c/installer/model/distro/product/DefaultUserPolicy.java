package com._1c.installer.model.distro.product;

/**
 * Stand-in: what a product does with its default user: create or update it, or skip it.
 */
public enum DefaultUserPolicy {
    CREATE_OR_UPDATE,
    SKIP
}
