/*
 * A mutable bean for a user entry in a YAML request. Each field starts as null and changes only
 * through its setter, so every getter returns null for any key that was never set.
 */
package com._1c.installer.cli.commands.install.entities.yaml;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Internal class for the user of a product in YAML requests
 */
public class YamlInstallOsUser {

	private String username;
	private String password;
	private String description;
	private String primaryGroup;
	private List<String> additionalGroups;

	/**
	 * Marked nullable because nothing here requires the key; the bean itself holds no checks, so
	 * turning it into a user must deal with a missing name.
	 */
	@Nullable
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Nullable
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Nullable
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Nullable
	public String getPrimaryGroup() {
		return primaryGroup;
	}

	public void setPrimaryGroup(String primaryGroup) {
		this.primaryGroup = primaryGroup;
	}

	@Nullable
	public List<String> getAdditionalGroups() {
		return additionalGroups;
	}

	public void setAdditionalGroups(List<String> additionalGroups) {
		this.additionalGroups = additionalGroups;
	}
}
