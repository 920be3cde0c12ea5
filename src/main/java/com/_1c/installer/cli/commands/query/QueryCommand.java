/*
 * Answers a query about products either in a distro directory or installed on the target host, and
 * prints the result as YAML. execute refuses to run after cancellation, then picks queryInventory
 * or queryDistro by request mode. Each path finds the matching product infos, pairs each one with
 * the query that found it, resolves the matching components per product and serializes every
 * product that has at least one component as a separate YAML document. Every lookup goes through
 * the current session of the inherited installation manager, so a session must already be open.
 */
package com._1c.installer.cli.commands.query;

import com._1c.installer.cli.commands.CancellableInstallationCommand;
import com._1c.installer.cli.commands.CommandCancellationException;
import com._1c.installer.cli.commands.CommandException;
import com._1c.installer.cli.commands.ICommandExecutionListener;
import com._1c.installer.cli.commands.IInstallationCommand;
import com._1c.installer.cli.commands.PreExecutionCommandException;
import com._1c.installer.cli.commands.YamlPersister;
import com._1c.installer.cli.commands.query.entities.DistroProduct;
import com._1c.installer.cli.commands.query.entities.InstalledProduct;
import com._1c.installer.cli.commands.query.entities.QueryOsUser;
import com._1c.installer.logic.session.distro.IDistroService;
import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.logic.session.install.IUserParameters;
import com._1c.installer.model.distro.product.DefaultUserPolicy;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.distro.product.IDefaultProductUserInfo;
import com._1c.installer.model.distro.product.LinuxDefaultProductUserInfo;
import com._1c.installer.model.installed.InstalledComponentInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryCommand extends CancellableInstallationCommand<QueryRequest, QueryResponse>
		implements IInstallationCommand<QueryRequest, QueryResponse> {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryCommand.class);
	/**
	 * Optional callback; while it is null, no start or finish notifications are sent.
	 */
	private ICommandExecutionListener listener;
	/**
	 * Turns each product entry into one YAML document.
	 */
	@Inject private YamlPersister persister;

	@Override
	public boolean isSessionRequired() {
		// True because every lookup in this command reads installationManager.currentSession().
		return true;
	}

	@Override
	public void setExecutionListener(ICommandExecutionListener listener) {
		// A listener may only be attached before execute sets the inherited started flag.
		Preconditions.checkArgument(!started, "Listener cannot be set for started command");
		this.listener = listener;
	}

	@Nonnull
	@Override
	public QueryResponse execute(@Nonnull QueryRequest request) throws CommandException {
		Preconditions.checkArgument(request != null, "request must not be null");
		// cancelled is read and started is set while holding the inherited lock, so the check and
		// the flag change happen as one step for any other code that takes the same lock.
		synchronized (lock) {
			if (cancelled) {
				// Fully qualified because this package's own IMessagesList hides the command-level
				// one that holds this message.
				throw new CommandCancellationException(
						com._1c.installer.cli.commands.IMessagesList.Messages.installationIsInterruptedBeforeStart());
			} else {
				started = true;
			}
		}

		if (listener != null) {
			listener.commandExecutionStarted();
		}
		// The finally block sends the finished callback even when a query throws, once the started
		// callback has been sent.
		try {
			getAndOutputInfoAboutFailureReportsIfPresent();
			// Any mode other than INSTALLED goes to the distro query; calling equals on the
			// constant also sends a null mode there.
			QueryResponse response =
					QueryRequest.Mode.INSTALLED.equals(request.getMode()) ? queryInventory(request) : queryDistro(request);
			// The document is printed to standard output as well as returned, so a CLI run shows
			// it even if the caller ignores the response.
			System.out.println(response.getDocument());
			return response;

		} finally {
			if (listener != null) {
				listener.commandExecutionFinished();
			}
		}
	}

	@SuppressWarnings("AutoUnboxing")
	private QueryResponse queryDistro(final QueryRequest req) {

		IDistroService distroService = installationManager.currentSession().distro();

		// The source is checked before the distro lookup, so a missing --source is reported as
		// such rather than as a non-distro directory.
		if (req.getSource() == null) {
			throw new PreExecutionCommandException(IMessagesList.Messages.noDistroDirectory());
		}
		if (!distroService.isDistroFound()) {
			throw new PreExecutionCommandException(IMessagesList.Messages.notDistroDirectory(req.getSource()));
		}

		List<ProductSearchFoundDistroProduct> foundProducts;
		// With no requested products, every distro product is paired with a query built from its
		// own id, version and architecture and no components, so findDistroComponents later
		// returns all of that product's components.
		if (req.getProducts().isEmpty()) {
			foundProducts = distroService.getProducts().stream()
					.map(info ->
							new ProductSearchFoundDistroProduct(
									new QueryProduct(info.getId(), info.getVersion(), info.getArchitecture())
									, info
							)
					).collect(Collectors.toList());
		} else {
			// One requested product can match several infos; for example, an id with no version
			// that matches two versions yields two pairs sharing the same QueryProduct.
			foundProducts = req.getProducts().stream()
					.flatMap(product -> distroService.findDistroProductInfos(
							product.getId()
							, product.getVersion()
							, product.getArch()).stream()
							.map(distroProductInfo
									-> new ProductSearchFoundDistroProduct(product, distroProductInfo))
							.collect(Collectors.toList()).stream())
					.collect(Collectors.toList());
		}

		// distinct drops pairs that are equal in both fields, and QueryProduct defines no equals,
		// so queries compare by identity. When two different queries find the same product, both
		// component lists are computed but the merge keeps the first. toMap promises no order, so
		// documents need not follow the request order.
		Map<DistroProductInfo, List<DistroComponentInfo>> productComponentsMap = foundProducts.stream()
				.distinct()
				.collect(Collectors.toMap(
						ProductSearchFoundDistroProduct::getInfo
						, this::findDistroComponents
						, (first, second) -> first));

		// Products with no matching component are left out; for example, a query for product p
		// with component x that p lacks prints nothing for p. The remaining documents are joined
		// with "---" plus the platform line separator, and nothing found gives an empty string.
		String doc = productComponentsMap.entrySet().stream()
				.filter(entry -> !entry.getValue().isEmpty())
				.map(this::convertEntryToDistroProduct)
				.map(persister::convertObjectToYaml)
				.collect(Collectors.joining("---" + System.lineSeparator()));

		return new QueryResponse(doc);
	}

	@SuppressWarnings("AutoUnboxing")
	private QueryResponse queryInventory(final QueryRequest req) {
		// Unlike the distro path, no source or distro check is made; products come from the target
		// host.
		ITargetHostService targetHostService = installationManager.currentSession().target();

		List<ProductSearchFoundInstalledProduct> foundProducts;
		// With no requested products, every installed product is paired with a query that has no
		// components, so all of its installed components are listed.
		if (req.getProducts().isEmpty()) {
			foundProducts = targetHostService.getInstalledProducts().stream()
					.map(info ->
							new ProductSearchFoundInstalledProduct(
									new QueryProduct(info.getId(), info.getVersion(),info.getArchitecture())
									, info
							)
					).collect(Collectors.toList());
		} else {
			foundProducts = req.getProducts()
					.stream()
					.flatMap(pr -> targetHostService.findInstalledProducts(pr.getId(), pr.getVersion(), pr.getArch())
							.stream()
							.map(info
									-> new ProductSearchFoundInstalledProduct(pr, info))
							.collect(Collectors.toList()).stream())
					.collect(Collectors.toList());
		}

		// Same deduplication as in queryDistro: pairs with an identical query instance and equal
		// info collapse, and for one info the first query's components win.
		Map<InstalledProductInfo, List<InstalledComponentInfo>> productComponentsMap = foundProducts.stream()
				.distinct()
				.collect(Collectors.toMap(
						ProductSearchFoundInstalledProduct::getInfo
						, this::findInstalledComponents
						, (first, second) -> first));

		// Same filtering and joining as for distro products; an empty string means nothing
		// matched.
		String doc = productComponentsMap.entrySet().stream()
				.filter(entry -> !entry.getValue().isEmpty())
				.map(this::convertEntryToInstalledProduct)
				.map(persister::convertObjectToYaml)
				.collect(Collectors.joining("---" + System.lineSeparator()));

		return new QueryResponse(doc);
	}

	/**
	 * Writes the version as a string and the architecture by name, and lists each component as
	 * id@version.
	 */
	private DistroProduct convertEntryToDistroProduct(Map.Entry<DistroProductInfo, List<DistroComponentInfo>> entry) {
		ProductKey productKey = entry.getKey().getProductKey();
		List<String> components = entry.getValue().stream()
				.map(this::convertDistroComponentInfoToString)
				.collect(Collectors.toList());
		if (components.isEmpty()) {
			components = null;
		}

		// Only distro products carry user details; installed products are written without them.
		QueryOsUser user = getUser(productKey);

		return new DistroProduct(
				productKey.getId()
				, productKey.getVersion().toString()
				, productKey.getArchitecture().getName()
				, components
				, user
		);
	}

	/**
	 * The user action is used only as a gate: no action means no user in the output.
	 */
	private QueryOsUser getUser(ProductKey productKey) {
		IUserParameters.UserAction userAction = getUserAction(productKey);
		if (userAction == null) {
			return null;
		}

		// The product is looked up again and canManageUser is checked again, apart from the lookup
		// in getUserAction.
		DistroProductInfo productInfo = installationManager.currentSession().distro().getProduct(productKey);
		if (!productInfo.canManageUser()) {
			return null;
		}

		IDefaultProductUserInfo userInfo = productInfo.getDefaultUser();

		QueryOsUser user = new QueryOsUser(userInfo.getUsername());
		// The default user's password is copied into the output as it is.
		user.setPassword(userInfo.getPassword());
		user.setDescription(userInfo.getDescription());
		// The primary group is set only for Linux user info; other kinds leave it unset.
		if (userInfo instanceof LinuxDefaultProductUserInfo) {
			LinuxDefaultProductUserInfo linuxUserInfo = (LinuxDefaultProductUserInfo) userInfo;
			user.setPrimaryGroup(linuxUserInfo.getPrimaryGroup());
		}
		return user;

	}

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

		boolean userExists = installationManager.currentSession().user().isUserExists(userInfo.getUsername());
		return userExists ? IUserParameters.UserAction.UPDATE : IUserParameters.UserAction.CREATE;
	}

	private InstalledProduct convertEntryToInstalledProduct(
			Map.Entry<InstalledProductInfo, List<InstalledComponentInfo>> entry) {
		ProductKey productKey = entry.getKey().getKey();
		List<String> components = entry.getValue().stream()
				.map(this::convertInstalledComponentInfoToString)
				.collect(Collectors.toList());
		if (components.isEmpty()) {
			components = null;
		}
		return new InstalledProduct(
				productKey.getId(),
				productKey.getVersion().toString(),
				productKey.getArchitecture().getName(),
				components
		);
	}

	private String convertInstalledComponentInfoToString(InstalledComponentInfo info) {
		return info.getKey().getId() + "@" + info.getKey().getVersion().toString();
	}

	private String convertDistroComponentInfoToString(DistroComponentInfo info) {
		return info.getComponentKey().getId() + "@" + info.getComponentKey().getVersion().toString();
	}

	/**
	 * With no requested components, this returns every installed component of the product;
	 * otherwise it concatenates the matches for each requested component, so a component matched
	 * by two requests appears twice.
	 */
	private List<InstalledComponentInfo> findInstalledComponents(ProductSearchFoundInstalledProduct product) {
		ITargetHostService targetHostService = installationManager.currentSession().target();
		return product.getQueryProduct().getComponents().isEmpty()
			? targetHostService.getInstalledComponents(product.getInfo().getKey())
			: product.getQueryProduct().getComponents().stream()
				.flatMap(comp ->
					Lists.newArrayList(
						targetHostService.findInstalledComponents(
								product.getInfo().getKey(),
								comp.getId(), comp.getVersion())
					).stream())
				.collect(Collectors.toList());
	}

	/**
	 * Distro counterpart of findInstalledComponents: all of the product's components when none are
	 * requested, otherwise the concatenated matches for each requested component.
	 */
	private List<DistroComponentInfo> findDistroComponents(ProductSearchFoundDistroProduct product) {
		IDistroService distroService = installationManager.currentSession().distro();
		return product.getQueryProduct().getComponents().isEmpty()
				? Lists.newArrayList(distroService.getProduct(product.getInfo().getProductKey()).getAllComponents())
				: product.getQueryProduct().getComponents().stream()
						.flatMap(comp ->
								Lists.newArrayList(
										distroService.findDistroComponentInfos(
												product.getInfo().getProductKey(),
												comp.getId(), comp.getVersion())
								).stream())
						.collect(Collectors.toList());
	}

	/**
	 * Pairs a query with an installed product it found, so the query's component filter travels
	 * with the match; equals and hashCode over both fields drive distinct().
	 */
	private static final class ProductSearchFoundInstalledProduct {

		private QueryProduct queryProduct;
		private InstalledProductInfo info;

		ProductSearchFoundInstalledProduct(QueryProduct queryProduct, InstalledProductInfo info) {
			this.queryProduct = queryProduct;
			this.info = info;
		}

		QueryProduct getQueryProduct() {
			return queryProduct;
		}

		InstalledProductInfo getInfo() {
			return info;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof ProductSearchFoundInstalledProduct)) {
				return false;
			}
			ProductSearchFoundInstalledProduct that = (ProductSearchFoundInstalledProduct) o;
			return Objects.equals(queryProduct, that.queryProduct)
					&& Objects.equals(info, that.info);
		}

		@Override
		public int hashCode() {
			return Objects.hash(queryProduct, info);
		}
	}

	/**
	 * Distro counterpart of ProductSearchFoundInstalledProduct, with equality over both the query
	 * and the distro product info.
	 */
	private static final class ProductSearchFoundDistroProduct {

		private QueryProduct queryProduct;
		private DistroProductInfo info;

		ProductSearchFoundDistroProduct(QueryProduct queryProduct, DistroProductInfo info) {
			this.queryProduct = queryProduct;
			this.info = info;
		}

		QueryProduct getQueryProduct() {
			return queryProduct;
		}

		DistroProductInfo getInfo() {
			return info;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof ProductSearchFoundDistroProduct)) {
				return false;
			}
			ProductSearchFoundDistroProduct that = (ProductSearchFoundDistroProduct) o;
			return Objects.equals(queryProduct, that.queryProduct)
					&& Objects.equals(info, that.info);
		}

		@Override
		public int hashCode() {
			return Objects.hash(queryProduct, info);
		}
	}
}
