package com._1c.installer.logic.session.install;

/**
 * Stand-in: the OS user to create or update with a product.
 */
public interface IUserParameters {

    String getName();

    UserAction getAction();

    /**
     * What to do with the user.
     */
    enum UserAction {
        CREATE,
        UPDATE
    }
}
