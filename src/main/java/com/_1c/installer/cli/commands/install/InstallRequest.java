/*
 * Carries the options of one install command: the products to install, the signature, hardware and
 * overwrite flags, the mode, the source directory and the products home. Builder collects values
 * through chained setters. build() hands them to the private constructor, which rejects a null
 * product list. The getters only read the stored fields.
 */
package com._1c.installer.cli.commands.install;

import com._1c.installer.cli.commands.ICommandRequest;
import com._1c.installer.cli.commands.install.entities.InstallProduct;
import com._1c.packaging.model.shared.Architecture;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parametrized request to install product(s).
 */
public final class InstallRequest implements ICommandRequest
{
	
	/**
	 * Install mode chosen by the leading word "default" or "all"; a request may also hold null
	 * when no mode was set.
	 */
	public enum Mode
	{
		DEFAULT,
		ALL
	}
	
	public static Builder builder()
	{
		return new Builder();
	}
	
	public static class Builder
	{
		
		/**
		 * Starts empty, so build() works even when no products were added.
		 */
		private List<InstallProduct> productsToInstall = new ArrayList<>();
		private boolean ignoreSignatureWarnings;
		private boolean ignoreHardwareChecks;
		private boolean overwrite;
		private Mode mode;
		private Path source;
		private Path productsHome;
		
		/**
		 * Appends rather than replaces, so repeated calls accumulate products in call order; a
		 * null list throws IllegalArgumentException.
		 */
		public Builder addProductsToInstall(List<InstallProduct> installProducts)
		{
			Preconditions.checkArgument(installProducts != null, "installProducts must be not null");
			this.productsToInstall.addAll(installProducts);
			return this;
		}
		
		public Builder setIgnoreSignatureWarnings(boolean ignoreSignatureWarnings)
		{
			this.ignoreSignatureWarnings = ignoreSignatureWarnings;
			return this;
		}
		
		public Builder setIgnoreHardwareChecks(boolean ignoreHardwareChecks)
		{
			this.ignoreHardwareChecks = ignoreHardwareChecks;
			return this;
		}
		
		public Builder setOverwrite(boolean overwrite)
		{
			this.overwrite = overwrite;
			return this;
		}
		
		public Builder setMode(@Nullable Mode mode)
		{
			this.mode = mode;
			return this;
		}
		
		public Builder setSource(@Nullable Path source)
		{
			this.source = source;
			return this;
		}
		
		public Builder setProductsHome(@Nullable Path productsHome)
		{
			this.productsHome = productsHome;
			return this;
		}
		
		public InstallRequest build()
		{
			// Passes the accumulated product list instance itself to the request, together with
			// the current flag and path values.
			return new InstallRequest(ignoreSignatureWarnings, ignoreHardwareChecks, overwrite, productsToInstall, mode, source, productsHome);
		}
	}
	
	private boolean overwrite;
	private boolean ignoreSignatureWarnings;
	private boolean ignoreHardwareChecks;
	private Mode mode;
	private List<InstallProduct> installProducts;
	private Path source;
	private Path productsHome;
	private Architecture arch;
	
	private InstallRequest(boolean ignoreSignatureWarnings, boolean ignoreHardwareChecks, boolean overwrite,
			List<InstallProduct> productsToInstall, @Nullable Mode mode, @Nullable Path source,
			@Nullable Path productsHome)
	{
		// Through the builder this never fails, because its list starts empty and is never
		// reassigned.
		Preconditions.checkArgument(productsToInstall != null, "Products to install must be not null");
		
		this.ignoreSignatureWarnings = ignoreSignatureWarnings;
		this.ignoreHardwareChecks = ignoreHardwareChecks;
		this.overwrite = overwrite;
		this.installProducts = productsToInstall;
		this.mode = mode;
		this.source = source;
		this.productsHome = productsHome;
	}
	
	public boolean isOverwrite()
	{
		return overwrite;
	}
	
	public boolean isIgnoreSignatureWarnings()
	{
		return ignoreSignatureWarnings;
	}
	
	public boolean isIgnoreHardwareChecks()
	{
		return ignoreHardwareChecks;
	}
	
	@Nullable
	public Mode getMode()
	{
		return mode;
	}
	
	/**
	 * Returns the source path as given to the builder; InstallRequestParser always sets it from
	 * InstallerParams before building.
	 */
	@Nonnull
	public Path getSourceDirectory()
	{
		return source;
	}
	
	@Nullable
	public Path getProductsHome()
	{
		return productsHome;
	}
	
	@Nonnull
	public List<InstallProduct> getInstallProducts()
	{
		return installProducts;
	}
	
}
