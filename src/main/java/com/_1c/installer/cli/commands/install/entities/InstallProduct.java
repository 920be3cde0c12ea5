package com._1c.installer.cli.commands.install.entities;

import com._1c.packaging.model.shared.Architecture;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Product to install
 */
public class InstallProduct {

	/**
	 * Only components, user and arch can change after construction; id, version and skipUser are
	 * set once.
	 */
	private String id;
	private String version;
	private List<InstallComponent> components;
	private InstallOsUser user;
	/**
	 * When true, operations on the OS user linked to the product are skipped, whatever user holds.
	 */
	private boolean skipUser;
	private Architecture arch;

	/**
	 * Constructor
	 *
	 * @param id id of product, cannot be {@code null}
	 * @param version version of product, can be {@code null}
	 * @param arch architecture of product
	 * @param components components of product, cannot be {@code null}
	 * @param user user info parameters
	 * @param skipUser do not manipulate with product users
	 */
	public InstallProduct(
			String id
			, @Nullable String version
			, @Nullable Architecture arch
			, List<InstallComponent> components
			, @Nullable InstallOsUser user
			, boolean skipUser
	) {
		// Both checks run before any field is set, so a failed check leaves no partly built
		// product.
		Preconditions.checkArgument(id != null, "id must be not null");
		Preconditions.checkArgument(components != null, "components must be not null");
		this.id = id;
		this.version = version;
		// The list is copied into an immutable list, so later changes to the caller's list do not
		// show here and callers of getComponents cannot modify it. A null element in the list
		// fails the copy.
		this.components = ImmutableList.copyOf(components);
		this.user = user;
		this.skipUser = skipUser;
		this.arch = arch;
	}

	/**
	 * Returns product id
	 *
	 * @return product id
	 */
	@Nonnull
	public String getId() {
		return id;
	}

	/**
	 * Returns product version
	 *
	 * @return product version
	 */
	@Nullable
	public String getVersion() {
		return version;
	}

	/**
	 * Returns components
	 *
	 * @return components
	 */
	@Nonnull
	public List<InstallComponent> getComponents() {
		return components;
	}

	/**
	 * Returns user
	 *
	 * @return user
	 */
	@Nullable
	public InstallOsUser getUser() {
		return user;
	}

	/**
	 * Returns mode of processing OS user linked to the product
	 *
	 * @return if true the operations with OS user will be skipped
	 */
	public boolean isSkipUser() {
		return skipUser;
	}

	/**
	 * Set component
	 *
	 * @param components list of component
	 */
	public void setComponents(List<InstallComponent> components) {
		// Same rule as the constructor: a null list is refused and the stored list is an immutable
		// copy.
		Preconditions.checkArgument(components != null, "components must be not null");
		this.components = ImmutableList.copyOf(components);
	}

	/**
	 * Set user parameters
	 *
	 * @param user OS user parameters
	 */
	public void setUser(@Nullable  InstallOsUser user) {
		this.user = user;
	}

	@Nullable
	public Architecture getArch() {
		return arch;
	}

	public void setArch(@Nullable Architecture arch) {
		this.arch = arch;
	}
}
