package com._1c.installer.logic.session.distro;

import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.model.shared.ProductKey;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Stand-in: the distro the session was opened with.
 */
public interface IDistroService {

    boolean isDistroFound();

    Optional<DistroInfo> getDistroInfo();

    List<DistroProductInfo> getProducts();

    List<DistroProductInfo> getDefaultProducts();

    /**
     * @throws IllegalArgumentException if the distro has no such product
     */
    DistroProductInfo getProduct(ProductKey key);

    /**
     * Products whose id, version and architecture match the globs; a {@code null} glob matches all.
     */
    Set<DistroProductInfo> findDistroProductInfos(@Nullable String id, @Nullable String version,
            @Nullable String arch);

    /**
     * Components of the product whose id and version match the globs; a {@code null} glob matches all.
     */
    Set<DistroComponentInfo> findDistroComponentInfos(ProductKey productKey, @Nullable String id,
            @Nullable String version);

    /**
     * Reports each unsigned item among the distro, the given products with their selected
     * components, and the given installers to the listener.
     */
    void signatureValidationDetails(Set<ProductInstallationParams> products, Set<InstallerComponent> installers,
            SimpleSignatureValidationListener listener);
}
