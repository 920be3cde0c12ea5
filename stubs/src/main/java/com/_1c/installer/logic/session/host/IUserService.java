package com._1c.installer.logic.session.host;

/**
 * Stand-in: the OS users of the target host.
 */
public interface IUserService {

    /**
     * Whether an OS user of that name exists (is in {@code /etc/passwd}).
     */
    boolean isUserExists(String name);
}
