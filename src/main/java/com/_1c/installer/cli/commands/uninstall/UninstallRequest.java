/*
 * Holds the list of products to uninstall. The builder gathers products across any number of add
 * calls, and the constructor copies them into an immutable list.
 */
package com._1c.installer.cli.commands.uninstall;

import com._1c.installer.cli.commands.ICommandRequest;
import com._1c.installer.cli.commands.uninstall.entities.UninstallProduct;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public final class UninstallRequest implements ICommandRequest
{
	private final List<UninstallProduct> productsToUninstall;

	public static Builder builder()
	{
		return new Builder();
	}

	private UninstallRequest(List<UninstallProduct> productsToUninstall)
	{
		// ImmutableList.copyOf also throws NullPointerException if any element is null.
		Preconditions.checkArgument(productsToUninstall != null, "products to uninstall must be not null");

		// The copy keeps the built request unaffected by later additions to the same builder.
		this.productsToUninstall = ImmutableList.copyOf(productsToUninstall);
	}

	@Nonnull
	public List<UninstallProduct> getProductsToUninstall()
	{
		return productsToUninstall;
	}

	public static class Builder
	{
		private List<UninstallProduct> productsToUninstall = new ArrayList<>();

		/**
		 * Appends in order; calling it again concatenates the lists and keeps duplicates.
		 */
		public Builder addProductsToUninstall(List<UninstallProduct> uninstallProducts)
		{
			Preconditions.checkArgument(uninstallProducts != null, "uninstallProducts must be not null");
			productsToUninstall.addAll(uninstallProducts);

			return this;
		}

		public UninstallRequest build()
		{
			return new UninstallRequest(productsToUninstall);
		}

	}
}
