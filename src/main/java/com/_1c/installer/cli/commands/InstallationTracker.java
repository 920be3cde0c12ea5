/*
 * Records the outcome of each product in an install or uninstall run and renders the outcomes as a
 * text report. Four ordered collections hold installed, uninstalled, failed-to-install and
 * failed-to-uninstall keys, and the mark methods reject keys already recorded with a conflicting
 * outcome. getInstallationResults looks up display names and versions in the injected
 * ProductsInfoCache, which must already hold an entry for every recorded key. Two volatile flags
 * track whether a run is in progress and whether it can still be interrupted, and
 * startInstallation and stopInstallation bracket a run.
 */
package com._1c.installer.cli.commands;

import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class InstallationTracker
{
	@Inject
	private ProductsInfoCache cache;

	/**
	 * Linked collections keep insertion order, so the report lists products in the order they were
	 * marked; adding a key twice keeps one entry.
	 */
	private Set<ProductKey> uninstalledProducts = new LinkedHashSet<ProductKey>();
	private Set<ProductKey> installedProducts = new LinkedHashSet<ProductKey>();

	/**
	 * The value is the error text shown under the product; marking the same key again replaces it.
	 */
	private Map<ProductKey, String> notInstalledProducts = new LinkedHashMap<ProductKey, String>();
	private Map<ProductKey, String> notUninstalledProducts = new LinkedHashMap<ProductKey, String>();

	/**
	 * Признак того, что текущую установку уже нельзя прервать.
	 */
	private volatile boolean installationUninterruptible;

	/**
	 * Признак выполняющейся в данный момент операции установки.
	 */
	private volatile boolean installationInProgress;

	public boolean isInstallationInProgress()
	{
		return installationInProgress;
	}

	/**
	 * Fails with IllegalStateException if the key is already recorded as uninstalled or not
	 * installed.
	 */
	public void markProductInstalled(ProductKey productKey)
	{
		Preconditions.checkState(!uninstalledProducts.contains(productKey), "uninstalled already");
		Preconditions.checkState(!notInstalledProducts.containsKey(productKey), "notInstalled already");
		installedProducts.add(productKey);
	}

	/**
	 * Modification is not supported by this tracker; both modify marks always throw.
	 */
	public void markProductModified(ProductKey productKey)
	{
		throw new UnsupportedOperationException("CLI does not modify products");
	}

	public void markProductUninstalled(ProductKey productKey)
	{
		Preconditions.checkState(!installedProducts.contains(productKey), "installed already");
		Preconditions.checkState(!notInstalledProducts.containsKey(productKey), "notInstalled already");
		uninstalledProducts.add(productKey);
	}

	public void markProductNotInstalled(ProductKey productKey, String errorText)
	{
		Preconditions.checkState(!installedProducts.contains(productKey), "installed already");
		Preconditions.checkState(!uninstalledProducts.contains(productKey), "uninstalled already");
		notInstalledProducts.put(productKey, errorText);
	}

	public void markProductNotModified(ProductKey productKey, String errorText)
	{
		throw new UnsupportedOperationException("CLI does not modify products");
	}

	public void markProductNotUninstalled(ProductKey productKey, String errorText)
	{
		Preconditions.checkState(!uninstalledProducts.contains(productKey), "uninstalled already");
		Preconditions.checkState(!installedProducts.contains(productKey), "installed already");
		notUninstalledProducts.put(productKey, errorText);
	}

	public void startInstallation()
	{
		// The flag is set without checking it, so a second start is accepted.
		installationInProgress = true;
	}

	public void stopInstallation()
	{
		// Requires a run in progress and also clears the uninterruptible flag, so the next run
		// begins interruptible.
		Preconditions.checkState(installationInProgress, "Can not stop installation: installation is not in progress.");
		installationInProgress = false;
		installationUninterruptible = false;
	}

	@Nonnull
	public String getInstallationResults()
	{
		// Sections are appended in a fixed order, each title followed by one line per product;
		// empty collections add nothing, so an empty string means nothing was marked.
		StringBuilder details = new StringBuilder();
		if (!installedProducts.isEmpty()) {
			details.append(IMessagesList.Messages.installedProductsSubTitle());
			for (ProductKey key : installedProducts) {
				DistroProductInfo p = cache.getDistroProductInfo(key);
				// A key without cached info fails with IllegalStateException naming the key.
				Preconditions.checkState(p != null, "no distro product info %s", key);
				details.append("\n").append(getProductNameAsText(p));
			}
		}

		if (!uninstalledProducts.isEmpty()) {
			details.append(IMessagesList.Messages.uninstalledProductsSubTitle());
			for (ProductKey key : uninstalledProducts) {
				InstalledProductInfo p = cache.getInstalledProductInfo(key);
				Preconditions.checkState(p != null, "no installed product info %s", key);
				details.append("\n").append(getProductNameAsText(p));
			}
		}

		if (!notInstalledProducts.isEmpty()) {
			details.append(IMessagesList.Messages.notInstalledProductsSubTitle());
			for (ProductKey key : notInstalledProducts.keySet()) {
				DistroProductInfo p = cache.getDistroProductInfo(key);
				Preconditions.checkState(p != null, "no distro product info %s", key);
				details.append("\n").append(getProductNameAsText(p));
				// The error text is looked up by the key that the cached info returns, then
				// wrapped by installationError.
				details.append("\n").append(
						IMessagesList.Messages.installationError(notInstalledProducts.get(p.getProductKey())));
			}
		}

		if (!notUninstalledProducts.isEmpty()) {
			details.append(IMessagesList.Messages.notUninstalledProductsSubTitle());
			for (ProductKey key : notUninstalledProducts.keySet()) {
				InstalledProductInfo p = cache.getInstalledProductInfo(key);
				Preconditions.checkState(p != null, "no installed product info %s", key);
				details.append("\n").append(getProductNameAsText(p));
				details.append("\n").append(
						IMessagesList.Messages.installationError(notUninstalledProducts.get(p.getKey())));
			}
		}

		return details.toString();
	}

	public boolean isInstallationUninterruptible()
	{
		return installationUninterruptible;
	}

	public void markInstallationUninterruptible()
	{
		// A second mark fails until stopInstallation resets the flag.
		Preconditions.checkState(!installationUninterruptible,
				"installationUninterruptible cannot be invoked twice.");
		installationUninterruptible = true;
	}

	/**
	 * Renders one report line; for example, display name Foo with version 1.0 gives "  - Foo
	 * (1.0)".
	 */
	private String getProductNameAsText(DistroProductInfo p)
	{
		return PrettyOutputRenderer
				.startItem(p.getDisplayName() + " (" + p.getProductKey().getVersion() + ")");
	}

	private String getProductNameAsText(InstalledProductInfo p)
	{
		return PrettyOutputRenderer
				.startItem(p.getDisplayName() + " (" + p.getKey().getVersion() + ")");
	}

}
