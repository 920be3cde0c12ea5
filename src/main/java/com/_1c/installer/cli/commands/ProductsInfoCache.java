/*
 * Holds product details by key in two separate maps, one for distribution products and one for
 * installed products, for later lookup such as the tracker's report.
 */
package com._1c.installer.cli.commands;

import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.packaging.model.shared.ProductKey;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class ProductsInfoCache
{
	private Map<ProductKey, DistroProductInfo> distroProductsMap = new HashMap<>();
	private Map<ProductKey, InstalledProductInfo> installedProductsMap = new HashMap<>();

	/**
	 * A later add for the same key replaces the earlier info.
	 */
	public void addDistroProductInfo(ProductKey productKey, DistroProductInfo productInfo)
	{
		distroProductsMap.put(productKey, productInfo);
	}

	public void addInstalledProductInfo(ProductKey productKey, InstalledProductInfo productInfo)
	{
		installedProductsMap.put(productKey, productInfo);
	}

	/**
	 * Returns null when nothing was added for the key, so callers must check the result.
	 */
	@Nullable
	public InstalledProductInfo getInstalledProductInfo(ProductKey productKey)
	{
		return installedProductsMap.get(productKey);
	}

	@Nullable
	public DistroProductInfo getDistroProductInfo(ProductKey productKey)
	{
		return distroProductsMap.get(productKey);
	}

}
