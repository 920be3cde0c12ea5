package com._1c.installer.logic.impl;

import com._1c.installer.logic.session.distro.IDistroService;
import com._1c.installer.logic.session.distro.SimpleSignatureValidationListener;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Stand-in: the distro of a session, as read from its {@code distro.yml}.
 */
final class DistroService implements IDistroService {

    private final LoadedDistro distro;

    DistroService(LoadedDistro distro) {
        this.distro = distro;
    }

    @Override
    public boolean isDistroFound() {
        return distro.isFound();
    }

    @Override
    public Optional<DistroInfo> getDistroInfo() {
        return distro.getInfo();
    }

    @Override
    public List<DistroProductInfo> getProducts() {
        return distro.getProducts();
    }

    @Override
    public List<DistroProductInfo> getDefaultProducts() {
        return distro.getProducts().stream().filter(p -> distro.isDefault(p.getProductKey()))
                .collect(Collectors.toList());
    }

    @Override
    public DistroProductInfo getProduct(ProductKey key) {
        return distro.findProduct(key)
                .orElseThrow(() -> new IllegalArgumentException("The distro has no product " + key));
    }

    @Override
    public Set<DistroProductInfo> findDistroProductInfos(@Nullable String id, @Nullable String version,
            @Nullable String arch) {
        String archGlob = arch == null ? null : arch.toLowerCase(Locale.ROOT);
        return distro.getProducts().stream()
                .filter(p -> Globs.matches(id, p.getId()))
                .filter(p -> Globs.matches(version, p.getVersion().toString()))
                .filter(p -> Globs.matches(archGlob, p.getArchitecture().getName()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<DistroComponentInfo> findDistroComponentInfos(ProductKey productKey, @Nullable String id,
            @Nullable String version) {
        return getProduct(productKey).getAllComponents().stream()
                .filter(c -> Globs.matches(id, c.getComponentKey().getId()))
                .filter(c -> Globs.matches(version, c.getComponentKey().getVersion().toString()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public void signatureValidationDetails(Set<ProductInstallationParams> products,
            Set<InstallerComponent> installers, SimpleSignatureValidationListener listener) {
        Preconditions.checkArgument(listener != null, "listener must not be null");
        distro.getInfo().filter(info -> !info.getSignatureStatus().isSigned()).ifPresent(listener::onDistroWarning);
        Set<ProductKey> reportedProducts = new HashSet<>();
        Set<ComponentKey> reportedComponents = new HashSet<>();
        for (ProductInstallationParams params : products) {
            DistroProductInfo product = getProduct(params.getKey());
            if (reportedProducts.add(product.getProductKey()) && !product.getParSignatureStatus().isSigned()) {
                listener.onProductWarning(product);
            }
            for (DistroComponentInfo component : product.getAllComponents()) {
                if (params.getSelectedComponents().contains(component.getComponentKey())
                        && reportedComponents.add(component.getComponentKey())
                        && !component.getCarSignatureStatus().isSigned()) {
                    listener.onComponentWarning(component);
                }
            }
        }
        for (InstallerComponent installer : installers) {
            if (!installer.getCarSignatureStatus().isSigned()) {
                listener.onInstallerWarning(installer);
            }
        }
    }
}
