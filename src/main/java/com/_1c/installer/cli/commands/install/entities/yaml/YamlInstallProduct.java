package com._1c.installer.cli.commands.install.entities.yaml;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal class for YAML requests and responses
 */
public class YamlInstallProduct {

	/**
	 * The no-argument constructor and setters let a YAML mapper fill these fields, so none of them
	 * is checked here.
	 */
	private String id;
	private String version;
	private List<String> components;
	private YamlInstallOsUser user;
	private boolean skipUser;
	private String arch;

	public YamlInstallProduct() {
	}

	/**
	 * Constructor
	 *
	 * @param id id of product, cannot be {@code null}
	 * @param version version of product, can be {@code null}
	 * @param components components of product, can be {@code null}
	 * @param arch architecture of product
	 * @param user user parameters
	 * @param skipUser skip processing of user linked to the product
	 */
	public YamlInstallProduct(
			String id
			, @Nullable String version
			, @Nullable String arch
			, @Nullable List<String> components
			, @Nullable YamlInstallOsUser user
			, boolean skipUser
	) {
		// Unlike InstallProduct, nothing is checked or copied here; the caller's list is stored as
		// given and may be null.
		this.id = id;
		this.version = version;
		this.components = components;
		this.user = user;
		this.skipUser = skipUser;
		this.arch = arch;
	}

	@Nonnull
	public String getId() {
		// Marked @Nonnull, but id is not checked anywhere in this class and stays null until set.
		return id;
	}

	@Nullable
	public String getVersion() {
		return version;
	}

	/**
	 * A missing list is replaced on first read by an empty list, so callers never see null. The
	 * empty list cannot be modified.
	 */
	@Nonnull
	public List<String> getComponents() {
		if (components == null) {
			components = Collections.emptyList();
		}
		return components;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setComponents(List<String> components) {
		this.components = components;
	}

	public void setUser(YamlInstallOsUser user) {
		this.user = user;
	}

	@Nullable
	public YamlInstallOsUser getUser() {
		return user;
	}

	public boolean isSkipUser() {
		return skipUser;
	}

	public void setSkipUser(boolean skipUser) {
		this.skipUser = skipUser;
	}

	@Nullable
	public String getArch() {
		return arch;
	}

	public void setArch(@Nullable String arch) {
		this.arch = arch;
	}
}
