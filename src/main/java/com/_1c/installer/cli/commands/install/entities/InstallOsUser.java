/*
 * Describes an operating system user to create or update. The username is expected to be present,
 * while the password, description and groups may be null. The constructor sets each field once,
 * and the getters read them back.
 */
package com._1c.installer.cli.commands.install.entities;

import java.util.List;

import javax.annotation.Nullable;

/**
 * OS user to create or update for an installed product
 */
public class InstallOsUser {

	private final String username;
	private final String password;
	private final String description;
	private final String primaryGroup;
	private final List<String> additionalGroups;

	/**
	 * Stores each argument as given, with no checks; the groups list is kept as the same
	 * reference, not copied.
	 */
	public InstallOsUser(String username, @Nullable String password, @Nullable String description,
			@Nullable String primaryGroup, @Nullable List<String> additionalGroups) {
		this.username = username;
		this.password = password;
		this.description = description;
		this.primaryGroup = primaryGroup;
		this.additionalGroups = additionalGroups;
	}

	public String getUsername() {
		return username;
	}

	@Nullable
	public String getPassword() {
		return password;
	}

	@Nullable
	public String getDescription() {
		return description;
	}

	@Nullable
	public String getPrimaryGroup() {
		return primaryGroup;
	}
}
