/*
 * Result of an install command: a map from each product key to its installed component keys, plus
 * the errors gathered while installing. The constructor rejects null for either argument and keeps
 * the map as given. The exceptions go into an ImmutableList.
 */
package com._1c.installer.cli.commands.install;

import com._1c.installer.cli.commands.CommandException;
import com._1c.installer.cli.commands.ICommandResponse;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class InstallResponse implements ICommandResponse
{
	private Map<ProductKey, Set<ComponentKey>> installedProductsComponentsMap;
	private List<CommandException> exceptions;
	
	public InstallResponse(Map<ProductKey, Set<ComponentKey>> installedProductsComponentsMap,
			List<CommandException> exceptions)
	{
		Preconditions.checkArgument(installedProductsComponentsMap != null, "installedProductsComponentsMap must be not null");
		Preconditions.checkArgument(exceptions != null, "exceptions must be not null");
		this.installedProductsComponentsMap = installedProductsComponentsMap;
		// ImmutableList.copyOf takes a snapshot, so later changes to the caller's list do not show
		// here; it also rejects null elements.
		this.exceptions = ImmutableList.copyOf(exceptions);
	}
	
	@Nonnull
	public Map<ProductKey, Set<ComponentKey>> getInstalledProductsComponentsMap()
	{
		return installedProductsComponentsMap;
	}
	
	@Override
	public List<CommandException> getExceptions()
	{
		return exceptions;
	}
}
