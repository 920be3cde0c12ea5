package com._1c.installer.cli.commands.query;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Parameters of a product query
 */
public final class QueryProduct {

	private final String id;
	private final String version;
	private final String arch;
	/**
	 * The only mutable field; it starts empty and grows only through addComponents.
	 */
	private final List<QueryComponent> components;

	/**
	 * Constructor
	 *
	 * @param id id query product info,cannot be {@code null}
	 * @param version query version of the product
	 * @param arch query architecture of the product
	 */
	public QueryProduct(String id, @Nullable String version, @Nullable String arch) {
		Preconditions.checkArgument(id != null, "id must be not null");
		this.id = id;
		this.version = version;
		this.arch = arch;
		// An empty list means no component filter: every component of a found product is included.
		this.components = new ArrayList<>();
	}
	/**
	 * Constructor
	 *
	 * @param id id of the product to find, cannot be {@code null}
	 * @param version {@link SemanticVersion} version of the product
	 * @param arch {@link Architecture} architecture
	 */
	public QueryProduct(String id, @Nullable SemanticVersion version, @Nullable Architecture arch) {
		Preconditions.checkArgument(id != null, "id must be not null");
		this.id = id;
		this.version = version == null ? null : version.toString();
		// The architecture is kept by its name, so it can be compared with string requests.
		this.arch = arch == null ? null : arch.getName();
		this.components = new ArrayList<>();
	}
	/**
	 * Adds {@link QueryComponent} components for searching
	 * @param components components to add
	 */
	public void addComponents(List<QueryComponent> components) {
		// Adds to the list held here; repeats are kept, and a null argument throws
		// NullPointerException.
		this.components.addAll(components);
	}

	public List<QueryComponent> getComponents() {
		// Each call returns a new immutable copy, so changes to it cannot reach this product.
		return ImmutableList.copyOf(components);
	}

	public String getId() {
		return id;
	}

	@Nullable
	public String getVersion() {
		return version;
	}

	@Nullable
	public String getArch() {
		return arch;
	}

	@Override
	public String toString() {
		return "QueryProduct{" + "id='" + id + '\'' + ", version="
			+ version + ", arch=" + arch + '}';
	}
}
