package com._1c.installer.cli.commands.install.entities;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Component to install
 */
public class InstallComponent {

	/**
	 * The id is required and checked at construction, so it is never null after the constructor
	 * returns.
	 */
	private final String id;
	private final String version;

	/**
	 * Constructor
	 *
	 * @param id id of component, cannot be {@code null}
	 * @param version version of component, can be {@code null}
	 */
	public InstallComponent(String id, @Nullable String version) {
		// Fails fast with IllegalArgumentException, so a component with a null id never reaches
		// later steps.
		Preconditions.checkArgument(id != null, "id must bew not null");
		this.id = id;
		this.version = version;
	}

	@Nonnull
	public String getId() {
		return id;
	}

	@Nullable
	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return "InstallComponent{" +
				"id='" + id + '\'' +
				", version=" + version +
				'}';
	}
}
