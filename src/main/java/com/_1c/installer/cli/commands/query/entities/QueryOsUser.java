package com._1c.installer.cli.commands.query.entities;

import javax.annotation.Nullable;

/**
 * Default user of a distro product; printed with the same field names that the install file reads.
 */
public class QueryOsUser {

    /**
     * The field names are the printed keys. Renaming one breaks the match with the install file.
     */
    private String username;
    private String password;
    private String description;
    private String primaryGroup;

    /**
     * Username is the only required value. Values the distro does not give stay null.
     */
    public QueryOsUser(String username) {
        this.username = username;
    }

    public void setPassword(@Nullable String password) {
        this.password = password;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public void setPrimaryGroup(@Nullable String primaryGroup) {
        this.primaryGroup = primaryGroup;
    }
}
