package com._1c.installer.cli.commands.query;

import com._1c.installer.cli.commands.ICommandRequest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Parameters for executing query operation
 */
public final class QueryRequest implements ICommandRequest {

	/**
	 * Modes for query operations
	 */
	public enum Mode {
		/**
		 * To query information about products installed on target host
		 */
		INSTALLED
	}

	/**
	 * Creates builder object for {@link QueryRequest}
	 *
	 * @return New instance of {@link QueryRequest.Builder}
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * When mode is null the command queries the distro, since the enum has only INSTALLED.
	 */
	private Mode mode;
	private Path source;
	private List<QueryProduct> products;

	private QueryRequest(
			@Nullable Mode mode
			, @Nullable Path source
			, List<QueryProduct> products
	) {
		this.mode = mode;
		this.source = source;
		// The product list is an immutable copy, so the builder can go on changing its own list
		// after build.
		this.products = ImmutableList.copyOf(products);
	}

	@Nullable
	public Mode getMode() {
		return mode;
	}

	/**
	 * Null when no source was set; a distro query then fails before any search.
	 */
	public Path getSource() {
		return source;
	}

	public List<QueryProduct> getProducts() {
		return products;
	}

	/**
	 * Builder for QueryRequest instances
	 *
	 * Note! This class is not thread safe. If you want to use it amount different threads, you should
	 * provide synchronization outside
	 */
	public static class Builder {

		/**
		 * Products gathered over several addQueryProducts calls, kept in the order they were
		 * added.
		 */
		private List<QueryProduct> queryProducts;
		private Mode mode;
		private Path source;

		/**
		 * Creates new instance of builder
		 */
		public Builder() {
			this.queryProducts = new ArrayList<>();
		}

		/**
		 * Add products to execute the query operation.
		 *
		 * @param products new list of products, cannot be {@code null}
		 * @return current instance of builder, cannot be {@code null}
		 */
		public Builder addQueryProducts(List<QueryProduct> products) {
			// A null list is refused, while an empty one adds nothing.
			Preconditions.checkArgument(products != null, "queryProducts must be not null");
			queryProducts.addAll(products);
			return this;
		}

		/**
		 * Query mode
		 *
		 * @param mode mode
		 */
		public void setMode(@Nullable Mode mode) {
			this.mode = mode;
		}

		/**
		 * Source distro directory
		 *
		 * @param source source
		 */
		public void setSource(@Nullable Path source) {
			this.source = source;
		}

		/**
		 * Builds {@link QueryRequest} object.
		 *
		 * @return new {@link QueryRequest} instance
		 */
		public QueryRequest build() {
			// Each build takes a snapshot of the products added so far; later additions do not
			// change requests already built.
			return new QueryRequest(mode, source, queryProducts);
		}
	}
}
