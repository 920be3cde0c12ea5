/*
 * Uninstalls the products listed in an UninstallRequest. Each requested product is resolved
 * against installed products on the current session's target host, its components are selected,
 * and the host's canBeUninstalled check is applied. If any of these steps fails, execute throws
 * before uninstallation starts. Otherwise all parameters go into one InstallationActionRequest,
 * and execute blocks until the inherited finished latch is released. The inner listener uses the
 * collected parameters to say whether a product loses only some of its components. Inherited state
 * such as lock, started and cancelled coordinates cancellation with other threads.
 */
package com._1c.installer.cli.commands.uninstall;

import com._1c.installer.cli.commands.BaseInstallationListener;
import com._1c.installer.cli.commands.CancellableInstallationCommand;
import com._1c.installer.cli.commands.CommandCancellationException;
import com._1c.installer.cli.commands.CommandException;
import com._1c.installer.cli.commands.ICommandExecutionListener;
import com._1c.installer.cli.commands.ICommandRequest;
import com._1c.installer.cli.commands.IInstallationCommand;
import com._1c.installer.cli.commands.IInstallationOutput;
import com._1c.installer.cli.commands.PreExecutionCommandException;
import com._1c.installer.cli.commands.ProductsInfoCache;
import com._1c.installer.cli.commands.uninstall.entities.UninstallComponent;
import com._1c.installer.cli.commands.uninstall.entities.UninstallProduct;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.installer.model.installed.InstalledComponentInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UninstallCommand extends CancellableInstallationCommand<UninstallRequest, UninstallResponse>
	implements IInstallationCommand<UninstallRequest, UninstallResponse>
{
	/**
	 * Optional observer told when execution starts and finishes; it can only be set before execute
	 * has started.
	 */
	private ICommandExecutionListener listener;

	@Override
	public boolean isSessionRequired()
	{
		return true;
	}

	@Override
	public void setExecutionListener(ICommandExecutionListener listener)
	{
		// Throws IllegalArgumentException once the command has started.
		Preconditions.checkArgument(!started, "Listener cannot be set for started command");
		this.listener = listener;
	}

	@Nonnull
	@Override
	public UninstallResponse execute(@Nonnull UninstallRequest request) throws CommandException
	{
		// Checking cancelled and setting started under one lock means code also holding lock sees
		// the command as either not yet started or started, never in between.
		synchronized (lock)
		{
			if (cancelled)
			{
				throw new CommandCancellationException(
					com._1c.installer.cli.commands.IMessagesList.Messages.installationIsInterruptedBeforeStart());
			}
			started = true;
		}

		if (listener != null)
		{
			listener.commandExecutionStarted();
		}

		// A cancellation detected above throws before commandExecutionStarted, so the finally
		// block never reports finished without a matching start.
		try
		{
			getAndOutputInfoAboutFailureReportsIfPresent();

			InstallationActionRequest.Builder builder = InstallationActionRequest.builder();

			List<ExtendedProductUninstallationParams> extendedParams = new ArrayList<>();

			// All products are resolved and checked before startInstallation. A missing product, a
			// missing component or a product the host cannot uninstall therefore aborts with
			// nothing started.
			for (UninstallProduct uninstallProduct : request.getProductsToUninstall())
			{
				List<ExtendedProductUninstallationParams> params = generateParams(uninstallProduct);
				checkForMinInstallerVersion(params);
				extendedParams.addAll(params);
				params.stream()
					.map(ExtendedProductUninstallationParams::getParams)
					.forEach(builder::requestUninstall);
			}
			// The listener receives extendedParams so it can answer uninstallComponentsOnly for
			// each product key.
			installationListener = new UninstallCommandListener(request,
				installationManager,
				installationLayout,
				installationStartedLatch,
				installationFinishedLatch,
				cache,
				extendedParams,
				cancellationLatch);

			installationManager.startInstallation(builder.build(), installationListener);
			try
			{
				// Thread interruption while waiting is reported as a cancellation.
				waitInstallation();
			}
			catch (InterruptedException e)
			{
				throw new CommandCancellationException(IMessagesList.Messages.installationIsInterrupted(), e);
			}

			List<CommandException> exceptions = installationListener.getInstallationExceptions();
			// Installation errors take precedence over cancellation, and the response then lists
			// no uninstalled products.
			if (!exceptions.isEmpty())
			{
				return new UninstallResponse(Collections.emptyList(), installationListener.getInstallationExceptions());
			}
			// If cancelled, the cancellationException is rethrown when one was recorded; otherwise
			// a generic interruption exception is thrown.
			if (cancelled)
			{
				if (cancellationException == null)
				{
					throw new CommandCancellationException(IMessagesList.Messages.installationIsInterrupted());
				}
				throw cancellationException;
			}
			return new UninstallResponse(installationListener.getUninstalledProductKeys(), installationListener
				.getInstallationExceptions());
		}
		finally
		{
			// Runs for every exit after the start notification, whether by return or by exception.
			if (listener != null)
			{
				listener.commandExecutionFinished();
			}
		}
	}

	/**
	 * Blocks until installationFinishedLatch reaches zero; it is protected so the waiting strategy
	 * can be replaced.
	 */
	protected void waitInstallation() throws InterruptedException
	{
		installationFinishedLatch.await();
	}

	/**
	 * Throws PreExecutionCommandException for the first product the target host reports it cannot
	 * uninstall.
	 */
	private void checkForMinInstallerVersion(List<ExtendedProductUninstallationParams> params)
	{
		ITargetHostService targetHostService = installationManager.currentSession().target();
		for (ExtendedProductUninstallationParams param : params)
		{
			if (!targetHostService.canBeUninstalled(param.getParams().getKey()))
			{
				throw new PreExecutionCommandException(IMessagesList.Messages.cannotUninstallProduct(
					param.getDisplayName(),
					param.getParams().getKey()));
			}
		}
	}

	/**
	 * Produces one entry per installed product matching the id, version and arch, and throws if
	 * there are none. With no components requested, every installed component is selected.
	 * Otherwise each requested component must match at least one installed component, and all of
	 * its matches are selected. componentsOnly is set when fewer components are selected than are
	 * installed. For example, naming 2 of 5 installed components gives 2 < 5, which is true, while
	 * naming none gives 5 < 5, which is false.
	 */
	private List<ExtendedProductUninstallationParams> generateParams(UninstallProduct uninstallProduct)
	{
		List<ExtendedProductUninstallationParams> result = new ArrayList<>();
		String version = uninstallProduct.getVersion();
		String arch = uninstallProduct.getArch();
		ITargetHostService targetHostService = installationManager.currentSession().target();
		List<InstalledProductInfo> productInfos =
			targetHostService.findInstalledProducts(uninstallProduct.getId(), version, arch);
		checkFoundInstalledProduct(uninstallProduct.getId(),
			uninstallProduct.getVersion(),
			uninstallProduct.getArch(),
			productInfos);
		for (InstalledProductInfo productInfo : productInfos)
		{
			List<InstalledComponentInfo> installedComponents = installationManager.currentSession().target()
				.getInstalledComponents(productInfo.getKey());

			Set<ComponentKey> componentsToUninstall;
			if (uninstallProduct.getComponents().isEmpty())
			{
				componentsToUninstall = installedComponents.stream()
					.map(InstalledComponentInfo::getKey)
					.collect(Collectors.toSet());
			}
			else
			{
				List<InstalledComponentInfo> compsToUninstall = uninstallProduct.getComponents().stream()
					.flatMap(uninstallComponent -> getInstalledComponentOrThrow(productInfo.getKey(),
						uninstallComponent).stream())
					.collect(Collectors.toList());
				componentsToUninstall = compsToUninstall.stream()
					.map(InstalledComponentInfo::getKey)
					.collect(Collectors.toSet());
			}

			ProductUninstallationParams params = ProductUninstallationParams.builder()
				.setKey(productInfo.getKey())
				.setSelectedComponents(componentsToUninstall)
				.build();

			boolean componentsOnly = componentsToUninstall.size() < installedComponents.size();
			result.add(new ExtendedProductUninstallationParams(params, componentsOnly, productInfo.getDisplayName()));
		}

		return result;
	}

	private List<InstalledComponentInfo> getInstalledComponentOrThrow(ProductKey productKey,
		UninstallComponent comp)
	{
		// Lookup is by product key, component id and version. No match throws, and several matches
		// are all returned.
		List<InstalledComponentInfo> found = installationManager.currentSession().target()
			.findInstalledComponents(productKey, comp.getId(), comp.getVersion());
		if (found.isEmpty())
		{
			throw new PreExecutionCommandException(IMessagesList.Messages
				.noCorrespondenceToComponent(productKey, comp));
		}
		return found;
	}

	private void checkFoundInstalledProduct(String productId,
		@Nullable String productVersion,
		@Nullable String arch,
		List<InstalledProductInfo> infos)
	{
		if (infos.isEmpty())
		{
			throw new PreExecutionCommandException(generateNotFoundInstalledProductMessage(productId,
				productVersion,
				arch));
		}
	}

	/**
	 * Picks the message from which optional parts were given. For example, version "1.0" with a
	 * null arch yields notFoundInstalledProductVersion.
	 */
	private String generateNotFoundInstalledProductMessage(String productId, @Nullable String productVersion,
		@Nullable String arch)
	{

		if (productVersion != null && arch != null)
		{
			return IMessagesList.Messages.notFoundInstalledProductVersionArch(productId, productVersion, arch);
		}
		if (productVersion != null)
		{
			return IMessagesList.Messages.notFoundInstalledProductVersion(productId, productVersion);
		}
		if (arch != null)
		{
			return IMessagesList.Messages.notFoundInstalledProductArch(productId, arch);
		}
		return IMessagesList.Messages.notFoundInstalledProduct(productId);
	}

	/**
	 * Inner class so it can pass the enclosing command's tracker to the base listener.
	 */
	private class UninstallCommandListener extends BaseInstallationListener
	{
		private List<ExtendedProductUninstallationParams> extendedParams;

		UninstallCommandListener(ICommandRequest request,
			IInstallationManager installationManager,
			IInstallationOutput installationLayout,
			CountDownLatch installationStartedLatch,
			CountDownLatch installationFinishedLatch,
			ProductsInfoCache cache,
			List<ExtendedProductUninstallationParams> extendedParams,
			CountDownLatch cancellationLatch)
		{
			super(request,
				installationManager,
				installationLayout,
				installationStartedLatch,
				installationFinishedLatch,
				UninstallCommand.this.tracker,
				cache,
				cancellationLatch);
			this.extendedParams = extendedParams;

		}

		@Nonnull
		@Override
		protected InstallationType getInstallationType()
		{
			return InstallationType.UNINSTALL;
		}

		@Override
		protected boolean uninstallComponentsOnly(ProductKey productKey)
		{
			// Uses the first entry with an equal key. A key that was not part of this request
			// throws IllegalStateException, so only keys built by generateParams may be asked
			// about.
			ExtendedProductUninstallationParams productParams = extendedParams.stream()
				.filter(params -> params.getParams().getKey().equals(productKey))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("Not found product to uninstall, key: "
					+ productKey));
			return productParams.isComponentsOnly();
		}
	}

	/**
	 * Pairs the uninstall parameters with the partial-uninstall flag and the display name used in
	 * error messages.
	 */
	private class ExtendedProductUninstallationParams
	{
		private ProductUninstallationParams params;
		private boolean componentsOnly;
		private String displayName;

		ExtendedProductUninstallationParams(ProductUninstallationParams params,
			boolean componentsOnly,
			String displayName)
		{
			this.params = params;
			this.componentsOnly = componentsOnly;
			this.displayName = displayName;
		}

		ProductUninstallationParams getParams()
		{
			return params;
		}

		boolean isComponentsOnly()
		{
			return componentsOnly;
		}

		String getDisplayName()
		{
			return displayName;
		}
	}
}
