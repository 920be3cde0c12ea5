/*
 * Runs the command-line install: it checks the distribution source, turns the request into a
 * per-product list of components with optional OS-user parameters, starts the installation through
 * the session's installation manager, and blocks until the finish latch is released. Products come
 * either from the products listed in the request or, when none are listed, from the request mode.
 * The computed list is kept in a field because the inner listener rebuilds the installation
 * request from it, so execute must fill the field before the installation starts. Afterwards the
 * links of the installed products and components are built into a small tree of title and link
 * nodes. Label widths in that tree are computed as children are added, and only branches holding
 * at least one link are printed.
 */
package com._1c.installer.cli.commands.install;

import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.gears.env.UnsupportedOsException;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.cli.commands.AbstractCommandInstallationListener;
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
import com._1c.installer.cli.commands.install.entities.InstallComponent;
import com._1c.installer.cli.commands.install.entities.InstallOsUser;
import com._1c.installer.cli.commands.install.entities.InstallProduct;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.distro.IDistroService;
import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.logic.session.install.IUserParameters;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.installer.logic.session.install.LinuxUserParameters;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.logic.session.install.WindowsUserParameters;
import com._1c.installer.model.distro.component.ComponentInfo;
import com._1c.installer.model.distro.link.DistroDocumentLinkInfo;
import com._1c.installer.model.distro.link.DistroLinkInfo;
import com._1c.installer.model.distro.product.DefaultUserPolicy;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.distro.product.IDefaultProductUserInfo;
import com._1c.installer.model.distro.product.LinuxDefaultProductUserInfo;
import com._1c.installer.model.installed.InstalledApplicationLinkInfo;
import com._1c.installer.model.installed.InstalledComponentInfo;
import com._1c.installer.model.installed.InstalledDocumentLinkInfo;
import com._1c.installer.model.installed.InstalledLinkInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.installer.model.installed.InstalledWebLinkInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallCommand extends CancellableInstallationCommand<InstallRequest, InstallResponse> implements IInstallationCommand<InstallRequest, InstallResponse> {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstallCommand.class);

	@Inject
	private ProductsInfoCache cache;

	/**
	 * Supplies the running installer's version, which is compared against each selected product's
	 * minimum installer version before anything is installed.
	 */
	@Inject
	private IInstallerInfoService installerInfo;

	/**
	 * Optional observer told when execute starts and finishes; it can only be replaced before the
	 * command has started.
	 */
	private ICommandExecutionListener listener;

	/**
	 * Per-product install parameters paired with their distro info; execute writes this before
	 * starting the installation, and InstallCommandListener reads it when it rebuilds the request.
	 */
	private List<ExtendedProductInstallationParams> productInstallationParams;

	/**
	 * A session is required because every distro, target-host and user lookup here goes through
	 * installationManager.currentSession().
	 */
	@Override
	public boolean isSessionRequired() {
		return true;
	}


	@Override
	public void setExecutionListener(ICommandExecutionListener listener) {
		// Setting the listener after start is rejected, so the started and finished notifications
		// always reach the same listener.
		Preconditions.checkArgument(!started, "Listener cannot be set for started command");
		this.listener = listener;
	}


	@Nonnull
	@Override
	public InstallResponse execute(@Nonnull InstallRequest request) throws CommandException {
		Preconditions.checkArgument(request != null, "request must not be null");

		// Checking cancelled and setting started under the shared lock means a cancellation
		// recorded before this point stops the command before any work is done or any listener is
		// notified.
		synchronized (lock) {
			if (cancelled) {
				throw new CommandCancellationException(
						com._1c.installer.cli.commands.IMessagesList.Messages.installationIsInterruptedBeforeStart());
			}
			started = true;
		}

		// The finally block pairs this with commandExecutionFinished, so a listener gets both
		// calls even when validation below throws.
		if (listener != null) {
			listener.commandExecutionStarted();
		}

		try {

			getAndOutputInfoAboutFailureReportsIfPresent();

			// Fails early when the session found no distribution; the message names the directory,
			// or says none was set.
			checkSourceDirectory(request.getSourceDirectory());

			InstallationActionRequest.Builder builder = InstallationActionRequest.builder();
			// The built request never ignores signature warnings; the request's ignore flag is
			// handed to the listener instead.
			builder.setIgnoreSignatureWarnings(false);

			if (request.getProductsHome() != null) {
				builder.changeProductsHome(request.getProductsHome());
			}

			// Receives every matched product key, even for products whose components are all
			// installed. This lets an empty result be told apart: nothing was selected, or nothing
			// is left to install.
			List<ProductKey> productsWithInstalled = new ArrayList<>();
			this.productInstallationParams = getProductInstallationParams(request, productsWithInstalled);

			// Example: the request names one product whose components are all present. The params
			// list is empty but the key list holds that product, so the command prints that
			// everything is installed and returns an empty response instead of failing.
			if (productInstallationParams.isEmpty()) {
				if (productsWithInstalled.isEmpty()) {
					LOGGER.debug(IMessagesList.Messages.productsToInstallNotSelected());
					throw new PreExecutionCommandException(IMessagesList.Messages.productsToInstallNotSelected());
				}
				else {
					output.println(IMessagesList.Messages.allProductsAndComponentsInstalled());
					LOGGER.debug(IMessagesList.Messages.allProductsAndComponentsInstalled());
					return new InstallResponse(new HashMap<>(), Collections.emptyList());
				}
			}
			// Runs before any install is requested, so one product needing a newer installer stops
			// the whole command.
			checkForMinInstallerVersion(productInstallationParams);
			productInstallationParams.stream().map(ExtendedProductInstallationParams::getParams).forEach(builder::requestInstall);

			InstallationActionRequest req = builder.build();
			// The listener gets the shared latches and flags; waitInstallation then blocks until
			// the finish latch reaches zero.
			this.installationListener = new InstallCommandListener(request, installationManager, installationLayout,
					request.isIgnoreSignatureWarnings(),
					request.isIgnoreHardwareChecks(),
					request.isOverwrite(), installationStartedLatch,
					installationFinishedLatch, cache, cancellationLatch);

			installationManager.startInstallation(req, installationListener);
			waitInstallation();

			// Installation errors take precedence over cancellation: they are returned in the
			// response with an empty product map rather than thrown.
			List<CommandException> exceptions = installationListener.getInstallationExceptions();
			if (!exceptions.isEmpty()) {
				return new InstallResponse(new HashMap<>(), exceptions);
			}
			// A cancellation with a recorded exception rethrows it; otherwise a generic
			// interrupted error is thrown.
			if (cancelled) {
				if (cancellationException == null) {
					throw new CommandCancellationException(IMessagesList.Messages.installationIsInterrupted());
				}
				throw cancellationException;
			}
			// Starts from what was requested and keeps only the products the listener reports as
			// installed, so the response and the printed links cover just those; their component
			// sets are not narrowed.
			Map<ProductKey, Set<ComponentKey>> installedProductsComponentMap = getToBeInstalledProductsComponentsMap(req);
			installedProductsComponentMap.keySet().retainAll(installationListener.getInstalledProductKeys());
			List<LinkNode<?>> linkTree = buildLinkTree(installedProductsComponentMap);
			// The header is printed only if some node holds a real link, since title nodes alone
			// do not count.
			if (linkTree.stream().anyMatch(this::hasLinks)) {
				output.println("");
				output.println(IMessagesList.Messages.installedProductLinks());
				printLinkTree(linkTree, 0);
			}
			return new InstallResponse(installedProductsComponentMap, installationListener.getInstallationExceptions());
		} catch (InterruptedException e) {
			throw new CommandCancellationException(IMessagesList.Messages.installationIsInterrupted(), e);
		} finally {
			if (listener != null) {
				listener.commandExecutionFinished();
			}
		}
	}


	/**
	 * Checks products in list order and throws for the first one that cannot be installed with the
	 * current installer version; an empty list passes.
	 */
	private void checkForMinInstallerVersion(List<ExtendedProductInstallationParams> params) {
		SemanticVersion installerVersion = installerInfo.getVersion();
		for (ExtendedProductInstallationParams extendedParam : params) {
			if (!extendedParam.getProductInfo().canBeInstalled(installerVersion)) {
				DistroProductInfo productInfo = extendedParam.getProductInfo();
				throw new PreExecutionCommandException(IMessagesList.Messages.wrongInstallerVersion(
						productInfo.getDisplayName(), productInfo.getProductKey(), productInfo.getInstallerVersion(),
						installerVersion));
			}
		}
	}

	/**
	 * Builds one product title node per installed product. Each holds a child for every product
	 * link, plus a component title node per installed component carrying that component's links.
	 * Each link info is resolved against the target host before it is wrapped. Node order follows
	 * the map's iteration order.
	 */
	private List<LinkNode<?>> buildLinkTree(Map<ProductKey, Set<ComponentKey>> installedProductsComponentMap) {
		IDistroService distroService = installationManager.currentSession().distro();
		ITargetHostService targetHostService = installationManager.currentSession().target();

		List<LinkNode<?>> nodes = new ArrayList<>();
		for (Map.Entry<ProductKey, Set<ComponentKey>> entry : installedProductsComponentMap.entrySet()) {
			DistroProductInfo pi = distroService.getProduct(entry.getKey());

			TitleLinkNode<DistroProductInfo> productNode = new ProductTitleLinkNode(pi);
			List<DistroLinkInfo> productLinks = pi.getLinks();
			for (DistroLinkInfo linkInfo : productLinks) {
				InstalledLinkInfo resolved = targetHostService.resolveLink(linkInfo);
				if (resolved instanceof InstalledWebLinkInfo) {
					productNode.addChild(new WebLinkNode((InstalledWebLinkInfo) resolved));
				} else if (linkInfo instanceof DistroDocumentLinkInfo) {
					productNode.addChild(new DocumentLinkNode((InstalledDocumentLinkInfo) resolved));
				} else {
					throw new IllegalStateException("Unknown product link type: " + linkInfo.getClass());
				}
			}
			// Component links are gathered into a HashMap first, so component nodes are added in
			// that map's iteration order rather than in selection order.
			Map<ComponentKey, List<DistroLinkInfo>> componentLinks = new HashMap<>();
			for (ComponentKey componentKey : entry.getValue()) {
				componentLinks.put(componentKey, pi.getComponent(componentKey).getLinks());
			}

			componentLinks.forEach((componentKey, links) -> {
				DistroComponentInfo ci = pi.getComponent(componentKey);
				TitleLinkNode<DistroComponentInfo> componentNode = new ComponentTitleLinkNode(ci);
				for (DistroLinkInfo linkInfo : links) {
					InstalledLinkInfo resolved = targetHostService.resolveLink(linkInfo);
					if (resolved instanceof InstalledWebLinkInfo) {
						componentNode.addChild(new WebLinkNode((InstalledWebLinkInfo) resolved));
					} else if (resolved instanceof InstalledDocumentLinkInfo) {
						componentNode.addChild(new DocumentLinkNode((InstalledDocumentLinkInfo) resolved));
					} else if (resolved instanceof InstalledApplicationLinkInfo) {
						componentNode.addChild(new ApplicationLinkNode((InstalledApplicationLinkInfo) resolved));
					} else {
						throw new IllegalStateException("Unknown component link type: " + linkInfo.getClass());
					}
				}
				// Component titles are added even when they have no links; hasLinks hides such
				// nodes at print time.
				productNode.addChild(componentNode);
			});
			nodes.add(productNode);
		}

		return nodes;
	}

	/**
	 * Prints depth-first with four spaces of indent per level; a link under a component under a
	 * product is printed at tab 2, behind eight spaces. A node without links is skipped together
	 * with its whole subtree.
	 */
	private void printLinkTree(List<LinkNode<?>> nodes, int tab) {
		for (LinkNode<?> node : nodes) {
			if (!hasLinks(node)) {
				continue;
			}
			output.println(IntStream.range(0, tab).mapToObj(
					t -> "    ").collect(Collectors.joining())
					+ node.toString());
			printLinkTree(node.getChildren(), tab + 1);
		}
	}

	private boolean hasLinks(LinkNode<?> node) {
		// A plain link node always counts; a title node counts only if some descendant does,
		// checked recursively.
		return !(node instanceof TitleLinkNode) || node.getChildren().stream().anyMatch(this::hasLinks);
	}

	/**
	 * Resolves a path relative to the component's directory under the session's products home and
	 * returns it normalized and absolute.
	 */
	private String toAbsolutePath(ComponentKey key, Path path) {
		Path productsHome = installationManager.currentSession().target().getProductsHome();
		Path componentPath = InstalledFilesLayout.getComponentDir(productsHome, key);
		Path appFilePath = componentPath.resolve(path);
		return appFilePath.normalize().toAbsolutePath().toString();
	}


	/**
	 * Same as the component variant, but relative to the product's directory under the products
	 * home.
	 */
	private String toAbsolutePath(ProductKey key, Path path) {
		Path productsHome = installationManager.currentSession().target().getProductsHome();
		Path productPath = InstalledFilesLayout.getProductDir(productsHome, key);
		Path appFilePath = productPath.resolve(path);
		return appFilePath.normalize().toAbsolutePath().toString();
	}

	private void waitInstallation() throws InterruptedException {
		// Waits without a timeout; an InterruptedException goes up to execute, which reports it as
		// a cancellation.
		installationFinishedLatch.await();
	}

	/**
	 * Builds install params from the products listed in the request or, when none are listed, from
	 * the mode, and records each matched product key in productsWithInstalled. Throws a
	 * pre-execution error when no distro is found, when a requested architecture differs from the
	 * distro's, or when a product or component cannot be found.
	 */
	private List<ExtendedProductInstallationParams> getProductInstallationParams(InstallRequest req,
																				 List<ProductKey> productsWithInstalled) {
		IDistroService distroService = installationManager.currentSession().distro();
		if (!distroService.isDistroFound()) {
			throw new PreExecutionCommandException(
					IMessagesList.Messages.notDistroDirectory(req.getSourceDirectory()));
		}
		Architecture distroArch = distroService.getDistroInfo().get().getArchitecture();
		// The architecture check runs before the mode branch, but it only looks at listed
		// products, so a request relying on the mode alone always passes it.
		checkArchitectureCorrespondence(req, distroArch);

		if (req.getInstallProducts().isEmpty()) {
			return getModeParams(req.getMode(), productsWithInstalled);
		}

		// Tracks user names already assigned within this request, so the same OS user is set up at
		// most once; a later product that would reuse a name gets no user parameters.
		Set<String> usedUsers = new HashSet<>();
		List<ExtendedProductInstallationParams> result = new ArrayList<>();
		for (InstallProduct installProduct : req.getInstallProducts()) {
			// Version and architecture may be null to match any value, so one requested product
			// can match several distro products; each match is handled separately below.
			Set<DistroProductInfo> productInfos = distroService.findDistroProductInfos(
					installProduct.getId(), installProduct.getVersion(),
					installProduct.getArch() == null ? null : installProduct.getArch().toString());
			checkFoundDistroProduct(installProduct.getId(), installProduct.getVersion(), productInfos);
			for (DistroProductInfo productInfo : productInfos) {
				ProductKey productKey = productInfo.getProductKey();
				productsWithInstalled.add(productKey);
				Set<ComponentKey> components;
				// Without listed components the mode picks them; a null mode here selects all of
				// the product's components.
				if (installProduct.getComponents().isEmpty()) {
					components = getProductComponentsByMode(productKey, req.getMode());
				}
				else {
					components = getProductComponentsToInstall(productKey, installProduct.getComponents());
				}
				// Mandatory components and dependencies the selection lacks are reported and
				// added; they are already filtered against what is installed.
				Set<ComponentKey> missingComponentKeys = getMissingComponentKeys(productKey, components);
				components.addAll(missingComponentKeys);

				// Drops components already on the target; a product with nothing left is skipped,
				// but its key stays in productsWithInstalled.
				components = removeInstalled(productKey, components);
				if (components.isEmpty()) {
					continue;
				}

				IUserParameters userParams = null;
				// A user given in the request is used unless its name is taken. With no user
				// given, the product's default user is used when its name is free. skipUser
				// disables both paths.
				if (!installProduct.isSkipUser()) {
					if (installProduct.getUser() != null
							&& !usedUsers.contains(installProduct.getUser().getUsername())) {
						// May return null when the product cannot manage a user, its default
						// policy is not CREATE_OR_UPDATE, or the OS is macOS; the name is then not
						// marked as used.
						userParams = getUserParameters(productKey, installProduct.getUser());
						if (userParams != null) {
							usedUsers.add(installProduct.getUser().getUsername());
						}
					} else if (installProduct.getUser() == null) {
						userParams = getUserParameters(productKey);
						if (userParams != null) {
							if (usedUsers.contains(userParams.getName())) {
								userParams = null;
							} else {
								usedUsers.add(userParams.getName());
							}
						}
					}
				}
				ProductInstallationParams installParams = ProductInstallationParams.builder().setKey(productKey)
						.setSelectedComponents(components).setUserInfo(userParams).build();

				result.add(new ExtendedProductInstallationParams(installParams, productInfo));
			}
		}

		return result;
	}


	/**
	 * Only listed products that name an architecture are checked, and a single mismatch with the
	 * distro's architecture rejects the whole request.
	 */
	private void checkArchitectureCorrespondence(InstallRequest request, Architecture distroArch) {
		for (InstallProduct product : request.getInstallProducts()) {
			if (product.getArch() != null) {
				if (distroArch != product.getArch()) {
					throw new PreExecutionCommandException(
							IMessagesList.Messages.distroArchDifferProduct(distroArch.getName(),
									product.getArch().getName(), product.getId()));
				}
			}
		}
	}

	/**
	 * Asks the product for the mandatory components and their dependencies that the selection
	 * lacks, removes those already installed, and prints a notice. For example, selecting only B
	 * when mandatory A is not installed returns {A}, with each listed entry followed by a comma
	 * and a space.
	 */
	private Set<ComponentKey> getMissingComponentKeys(ProductKey productKey, Set<ComponentKey> components) {
		Set<ComponentKey> mandatoryComponentsWithDeps =
			installationManager.currentSession().distro().getProduct(productKey)
					.getMandatoryComponentsWithDependenciesIfAbsent(components);
		Set<ComponentKey> missingComponentKeys = removeInstalled(productKey, mandatoryComponentsWithDeps);
		if (!missingComponentKeys.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			missingComponentKeys.forEach(componentKey -> builder.append(
					IMessagesList.Messages.component(componentKey.getId(), componentKey.getVersion())).append(", "));
			String message = IMessagesList.Messages.missingComponents(productKey, builder.toString());
			LOGGER.debug(message);
			output.println(message);
		}
		return missingComponentKeys;
	}

	private Map<ProductKey, Set<ComponentKey>> getToBeInstalledProductsComponentsMap(
			InstallationActionRequest request) {
		// Copies each requested product's selected components into a mutable HashMap so execute
		// can trim products with retainAll.
		Map<ProductKey, Set<ComponentKey>> map = new HashMap<>();
		for (ProductInstallationParams params : request.getProductsToInstall()) {
			map.put(params.getKey(), params.getSelectedComponents());
		}
		return map;
	}


	/**
	 * Resolves each listed component id and optional version to matching distro components of the
	 * product. A component that matches nothing aborts the command, and duplicates collapse in the
	 * insertion-ordered set.
	 */
	private Set<ComponentKey> getProductComponentsToInstall(ProductKey productKey, List<InstallComponent> components) {
		Set<ComponentKey> result = new LinkedHashSet<>();
		IDistroService distroService = installationManager.currentSession().distro();
		for (InstallComponent component : components) {
			Set<DistroComponentInfo> infos = distroService.findDistroComponentInfos(productKey,
					component.getId(), component.getVersion());
			checkFoundDistroComponent(productKey, component.getId(), component.getVersion(), infos);
			result.addAll(infos.stream()
					.map(ComponentInfo::getComponentKey)
					.collect(Collectors.toSet()));
		}
		return result;
	}


	private void checkFoundDistroComponent(ProductKey productKey, String componentId, @Nullable String componentVersion,
										   Set<DistroComponentInfo> infos) {
		if (infos.isEmpty()) {
			throw new PreExecutionCommandException(generateComponentNotFoundMessage(productKey.getId(), componentId,
					componentVersion));
		}
	}


	private String generateComponentNotFoundMessage(String productId, String componentId,
													@Nullable  String componentVersion) {
		// Picks the message with or without a version, depending on whether the request gave one.
		if (componentVersion == null) {
			return IMessagesList.Messages.componentNotFoundId(productId, componentId);
		}
		return IMessagesList.Messages.componentNotFoundIdVersion(productId, componentId, componentVersion);
	}



	private void checkFoundDistroProduct(String productId, @Nullable String productVersion,
									   Set<DistroProductInfo> infos) {
		// An empty match set means the id, or the id plus version, is absent from the
		// distribution.
		if (infos.isEmpty()) {
			throw new PreExecutionCommandException(generateNotFoundDistroProductMessage(productId, productVersion));
		}
	}

	private String generateNotFoundDistroProductMessage(String productId, @Nullable String productVersion) {
		if (productVersion != null) {
			return IMessagesList.Messages.productNotFoundIdVersion(productId, productVersion);
		}
		return IMessagesList.Messages.productNotFoundId(productId);
	}



	/**
	 * A null mode selects no products, DEFAULT selects the distro's default products, and any
	 * other mode selects all products. Each product gets its mode-chosen components plus missing
	 * mandatory ones, minus installed ones. It also gets its default user unless that name is
	 * taken, and validateForSkipUsers checks the result.
	 */
	private List<ExtendedProductInstallationParams> getModeParams(@Nullable InstallRequest.Mode mode,
													List<ProductKey> productsWithInstalled) {
		IDistroService distroService = installationManager.currentSession().distro();
		List<DistroProductInfo> productInfos;
		if (mode == null) {
			productInfos = Collections.emptyList();
		} else if (InstallRequest.Mode.DEFAULT.equals(mode)) {
			productInfos = distroService.getDefaultProducts();
		} else {
			productInfos = distroService.getProducts();
		}

		List<ExtendedProductInstallationParams> result = new ArrayList<>();
		Set<String> usedUsers = new HashSet<>();
		for (DistroProductInfo productInfo : productInfos) {
			ProductKey productKey = productInfo.getProductKey();
			Set<ComponentKey> components = getProductComponentsByMode(productKey, mode);
			Set<ComponentKey> missingComponentKeys = getMissingComponentKeys(productKey, components);
			components.addAll(missingComponentKeys);
			// Recorded before the installed-components filter, so a fully installed product still
			// counts as matched.
			productsWithInstalled.add(productKey);

			components = removeInstalled(productKey, components);
			if (components.isEmpty()) {
				continue;
			}


			IUserParameters userParams = getUserParameters(productKey);
			if (userParams != null) {
				if (!usedUsers.contains(userParams.getName())) {
					usedUsers.add(userParams.getName());
				} else {
					userParams = null;
				}
			}

			ProductInstallationParams params = ProductInstallationParams.builder().setKey(productKey)
					.setSelectedComponents(components)
					.setUserInfo(userParams).build();

			result.add(new ExtendedProductInstallationParams(params, productInfo));
		}
		validateForSkipUsers(result);
		return result;
	}

	/**
	 * Determine not installed components for the given product.
	 */
	private Set<ComponentKey> removeInstalled(ProductKey productKey, Set<ComponentKey> componentKeys) {
		// Finds the product among the installed products by key. When it is not installed, the
		// given set itself is returned; otherwise a new set is returned without the installed
		// component keys.
		ITargetHostService targetHostService = installationManager.currentSession().target();
		List<InstalledProductInfo> products = targetHostService.getInstalledProducts().stream()
				.filter(info -> productKey.equals(info.getKey())).collect(Collectors.toList());

		if (products.isEmpty()) {
			return componentKeys;
		}

		List<InstalledComponentInfo> installedComponentInfos =
				targetHostService.getInstalledComponents(products.get(0).getKey());

		Set<ComponentKey> installedComponentKeys = installedComponentInfos
				.stream().map(InstalledComponentInfo::getKey).collect(Collectors.toSet());

		return componentKeys.stream()
				.filter(key -> !installedComponentKeys.contains(key)).collect(Collectors.toSet());
	}


	@Nullable
	private IUserParameters getUserParameters(ProductKey productKey) {

		DistroProductInfo productInfo = installationManager.currentSession().distro().getProduct(productKey);
		// Uses the product's default user only for products that can manage one; others get no
		// user parameters.
		if (productInfo.canManageUser()) {
			return getUserParameters(productKey, productInfo.getDefaultUser());
		}
		return null;
	}


	@Nonnull
	private Set<ComponentKey> getProductComponentsByMode(ProductKey productKey,
			@Nullable InstallRequest.Mode mode) {
		// A null mode and any mode other than DEFAULT both give all components, while DEFAULT
		// gives only those installed by default. A fresh HashSet is returned so callers can add
		// missing components to it.
		DistroProductInfo productInfo = installationManager.currentSession().distro().getProduct(productKey);
		if (mode == null) {
			return new HashSet<>(productInfo.getAllComponentKeys());
		} else if (InstallRequest.Mode.DEFAULT.equals(mode)) {
			return new HashSet<>(productInfo.getInstalledByDefaultComponentKeys());
		} else {
			return new HashSet<>(productInfo.getAllComponentKeys());
		}
	}


	private IUserParameters getUserParameters(ProductKey productKey, IDefaultProductUserInfo user) {
		// With no action the product gets no user. On Linux the default user is cast to the Linux
		// type, on macOS no user is managed, and any other OS throws UnsupportedOsException.
		IUserParameters.UserAction userAction = getUserAction(productKey);
		if (userAction == null) {
			return null;
		}

		OsType osType = env.getOsType();
		if (osType.equals(OsType.WINDOWS)) {
			return convertToWindowsUserParameters(user, userAction);
		} else if (osType.equals(OsType.LINUX)) {
			return convertToLinuxUserParameters((LinuxDefaultProductUserInfo) user, userAction);
		} else if (osType.equals(OsType.MAC_OS)) {
			return null;
		} else {
			throw new UnsupportedOsException("Os '" + osType + "' is not supported");
		}
	}


	private IUserParameters getUserParameters(ProductKey productKey, InstallOsUser user) {
		// Same OS dispatch for a user given in the request. The create-or-update decision still
		// comes from the product's default user policy and from whether the default user's name
		// exists.
		IUserParameters.UserAction userAction = getUserAction(productKey);
		if (userAction == null) {
			return null;
		}

		OsType osType = env.getOsType();
		if (osType.equals(OsType.WINDOWS)) {
			return convertToWindowsUserParameters(user, userAction);
		} else if (osType.equals(OsType.LINUX)) {
			return convertToLinuxUserParameters(user, userAction);
		} else if (osType.equals(OsType.MAC_OS)) {
			return null;
		} else {
			throw new UnsupportedOsException("Os '" + osType + "' is not supported");
		}
	}

	/**
	 * Copies name, password and description into Windows parameters together with the chosen
	 * action.
	 */
	private WindowsUserParameters convertToWindowsUserParameters(IDefaultProductUserInfo windowsUser,
																 IUserParameters.UserAction userAction) {
		return WindowsUserParameters.builder()
				.setName(windowsUser.getUsername())
				.setPassword(windowsUser.getPassword())
				.setDescription(windowsUser.getDescription()).setAction(userAction).build();
	}


	private WindowsUserParameters convertToWindowsUserParameters(InstallOsUser user, IUserParameters.UserAction userAction) {
		return WindowsUserParameters.builder()
				.setName(user.getUsername())
				.setPassword(user.getPassword())
				.setDescription(user.getDescription()).setAction(userAction).build();
	}

	/**
	 * Linux parameters also carry the primary group in addition to name, password, description and
	 * action.
	 */
	private LinuxUserParameters convertToLinuxUserParameters(LinuxDefaultProductUserInfo linuxUser,
															 IUserParameters.UserAction userAction) {
		return LinuxUserParameters.builder()
				.setName(linuxUser.getUsername())
				.setPassword(linuxUser.getPassword())
				.setDescription(linuxUser.getDescription())
				.setPrimaryGroup(linuxUser.getPrimaryGroup())
				.setAction(userAction).build();
	}

	private LinuxUserParameters convertToLinuxUserParameters(InstallOsUser linuxUser, IUserParameters.UserAction userAction) {
		return LinuxUserParameters.builder()
				.setName(linuxUser.getUsername())
				.setPassword(linuxUser.getPassword())
				.setDescription(linuxUser.getDescription())
				.setPrimaryGroup(linuxUser.getPrimaryGroup())
				.setAction(userAction).build();
	}


	/**
	 * Throws {@link PreExecutionCommandException} if a product has user parameters but cannot manage
	 * a user or its default user policy is {@link DefaultUserPolicy#SKIP}.
	 */
	private void validateForSkipUsers(List<ExtendedProductInstallationParams> installParams) {
		for (ExtendedProductInstallationParams extendedParams : installParams) {
			ProductInstallationParams params = extendedParams.getParams();
			// Products without user parameters are never rejected here.
			if (params.getUserParameters() == null) {
				continue;
			}
			DistroProductInfo productInfo = installationManager.currentSession().distro().getProduct(params.getKey());
			boolean skipUser = !productInfo.canManageUser()
					|| DefaultUserPolicy.SKIP.equals(productInfo.getDefaultUser().getPolicy());
			if (skipUser) {
				throw new PreExecutionCommandException(
						IMessagesList.Messages.specifiedUserForSkip(params.getKey()));
			}
		}
	}


	/**
	 * Runs before any product lookup, so a missing distro gets a message that names the given
	 * directory or says none was set.
	 */
	private void checkSourceDirectory(@Nullable Path sourceDirectory) {
		IDistroService distroService = installationManager.currentSession().distro();
		if (!distroService.isDistroFound()) {
			String msg = (sourceDirectory != null)
					? IMessagesList.Messages.notDistroDirectory(sourceDirectory)
					: IMessagesList.Messages.sourceDirectoryIsNotSet();
			throw new PreExecutionCommandException(msg);
		}
	}

	/**
	 * Determine required user action.
	 *
	 * @param productKey product key
	 * @return null if the product cannot manage a user or the user policy is not
	 * {@link DefaultUserPolicy#CREATE_OR_UPDATE}. A {@link IUserParameters.UserAction#CREATE} if the user
	 * does not exist; otherwise a {@link IUserParameters.UserAction#UPDATE}.
	 */
	@Nullable
	private IUserParameters.UserAction getUserAction(ProductKey productKey) {
		DistroProductInfo productInfo = installationManager.currentSession().distro().getProduct(productKey);
		if (!productInfo.canManageUser()) {
			return null;
		}
		IDefaultProductUserInfo userInfo = productInfo.getDefaultUser();
		if (!userInfo.getPolicy().equals(DefaultUserPolicy.CREATE_OR_UPDATE)) {
			return null;
		}
		// Existence is checked through the session's user service, using the default user's name.
		boolean userExists = installationManager.currentSession().user().isUserExists(userInfo.getUsername());
		return userExists ? IUserParameters.UserAction.UPDATE : IUserParameters.UserAction.CREATE;
	}

	/**
	 * Tree node for the printed link list. The shift field holds the widest label, plus one, among
	 * direct non-title children, so the values of sibling links line up in one column.
	 */
	private abstract class LinkNode<V> {

		private final List<LinkNode<?>> children;
		private LinkNode<?> parent;
		private int shift = 0;
		final V value;

		LinkNode(V value) {
			this.value = value;
			children = new ArrayList<>();
		}

		int getShift() {
			return shift;
		}

		void addChild(LinkNode<?> node) {
			node.setParent(this);
			// Example: adding links labelled Docs (shift 5) and Download page (shift 14) leaves
			// the parent's shift at 14. Title children are ignored, so nested component titles do
			// not widen the product's column.
			this.shift = (node.getShift() > shift && !(node instanceof TitleLinkNode)) ? node.getShift() : shift;
			children.add(node);
		}

		void setParent(@Nullable LinkNode<?> parent) {
			this.parent = parent;
		}

		/**
		 * Quotes values containing a space so that printed paths and arguments read as single
		 * tokens.
		 */
		String wrapString(String value) {
			if (value.contains(" ")) {
				return '"' + value + '"';
			}
			return value;
		}

		@Nullable
		LinkNode<?> getParent() {
			return parent;
		}

		List<LinkNode<?>> getChildren() {
			return children;
		}
	}

	private class WebLinkNode extends LinkNode<InstalledWebLinkInfo> {
		WebLinkNode(InstalledWebLinkInfo value) {
			super(value);
		}

		@Override
		int getShift() {
			// Label length plus one, the same unit the parent's shift uses.
			return value.getDisplayName().length() + 1;
		}

		@Override
		public String toString() {
			// Pads after the colon by the parent's shift minus this label's shift; with a parent
			// shift of 14, Docs (5) gets nine extra spaces so its URL lines up. The parent is set
			// by addChild before printing.
			return value.getDisplayName()
					+ ": " + IntStream.range(0, getParent().getShift() - getShift()).mapToObj(t ->
					" ").collect(Collectors.joining()) + value.getUrl();
		}
	}

	private class ApplicationLinkNode extends LinkNode<InstalledApplicationLinkInfo> {
		ApplicationLinkNode(InstalledApplicationLinkInfo value) {
			super(value);
		}

		@Override
		int getShift() {
			return value.getDisplayName().length() + 1;
		}

		@Override
		public String toString() {
			// Prints the absolute, normalized path and then each argument, quoting any value with
			// a space, padded like the other link kinds.
			StringBuilder builder = new StringBuilder();
			builder.append(value.getDisplayName()).append(": ");
			builder.append(IntStream.range(0, getParent().getShift() - getShift())
					.mapToObj(t -> " ").collect(Collectors.joining()));

			builder.append(wrapString(value.getPath().toAbsolutePath().normalize().toString()));
			value.getArgs().forEach(arg -> builder.append(" ").append(wrapString(arg)));
			return builder.toString();
		}
	}

	private class DocumentLinkNode extends LinkNode<InstalledDocumentLinkInfo> {
		DocumentLinkNode(InstalledDocumentLinkInfo value) {
			super(value);
		}

		@Override
		int getShift() {
			return value.getDisplayName().length() + 1;
		}

		@Override
		public String toString() {
			// The document path is printed as resolved, not made absolute, and quoted when it
			// contains a space.
			return value.getDisplayName()
					+ ": " + IntStream.range(0, getParent().getShift() - getShift()).mapToObj(t ->
					" ").collect(Collectors.joining()) + wrapString(value.getPath().toString());
		}
	}


	/**
	 * Heading nodes: addChild does not pass their shift up to the parent, and hasLinks counts them
	 * only through their descendants.
	 */
	private abstract class TitleLinkNode<I> extends LinkNode<I> {
		TitleLinkNode(I value) {
			super(value);
		}
	}


	private class ComponentTitleLinkNode extends TitleLinkNode<DistroComponentInfo> {

		ComponentTitleLinkNode(DistroComponentInfo value) {
			super(value);
		}

		@Override
		public String toString() {
			// Printed as a dash, the display name and the component version in parentheses, ending
			// with a colon.
			return "- " + value.getDisplayName() + " (" + value.getComponentKey().getVersion() + "):";
		}
	}


	private class ProductTitleLinkNode extends TitleLinkNode<DistroProductInfo> {

		ProductTitleLinkNode(DistroProductInfo value) {
			super(value);
		}

		@Override
		public String toString() {
			// Same heading format as components, using the product's version.
			return "- " + value.getDisplayName() + " (" + value.getProductKey().getVersion() + "):";
		}
	}


	/**
	 * Adapts the shared installation listener to this command: it passes in the outer command's
	 * tracker and reports INSTALL as the installation type.
	 */
	private class InstallCommandListener extends AbstractCommandInstallationListener {

		InstallCommandListener(ICommandRequest request, IInstallationManager installationManager,
							   IInstallationOutput installationLayout,
							   boolean ignoreSignatureWarnings, boolean ignoreHardwareCheck, boolean overwrite,
							   CountDownLatch installationStartedLatch, CountDownLatch installationFinishedLatch,
							   ProductsInfoCache cache, CountDownLatch cancellationLatch) {
			super(request, installationManager, installationLayout, installationStartedLatch,
					installationFinishedLatch, ignoreSignatureWarnings, ignoreHardwareCheck, overwrite,
					InstallCommand.this.tracker, cache, cancellationLatch);
		}

		@Nonnull
		@Override
		protected BaseInstallationListener.InstallationType getInstallationType() {
			return BaseInstallationListener.InstallationType.INSTALL;
		}

		@Nonnull
		@Override
		protected List<ProductInstallationParams> gatherProductInstallationParams() {
			// Reads the outer command's params field, so execute must have set it before
			// startInstallation; returns an immutable copy of the params list.
			List<ProductInstallationParams> params = InstallCommand.this.productInstallationParams.stream()
					.map(ExtendedProductInstallationParams::getParams).collect(Collectors.toList());
			return ImmutableList.copyOf(params);
		}

		@Override
		protected void copyRequestToBuilder(ICommandRequest request, InstallationActionRequest.Builder builder) {
			List<ProductInstallationParams> params = gatherProductInstallationParams();
			for (ProductInstallationParams param : params) {
				builder.requestInstall(param);
			}
			InstallRequest req = (InstallRequest) request;
			if (req.getProductsHome() != null) {
				builder.changeProductsHome(req.getProductsHome());
			}
		}
	}

	/**
	 * Pairs the params sent to the installation manager with the distro product info, which the
	 * version check needs for the display name and the required installer version.
	 */
	private class ExtendedProductInstallationParams {

		private ProductInstallationParams params;

		private DistroProductInfo productInfo;

		ExtendedProductInstallationParams(ProductInstallationParams params, DistroProductInfo productInfo) {
			this.params = params;
			this.productInfo = productInfo;
		}

		ProductInstallationParams getParams() {
			return params;
		}

		DistroProductInfo getProductInfo() {
			return productInfo;
		}
	}

}
