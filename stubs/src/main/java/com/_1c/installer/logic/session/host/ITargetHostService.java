package com._1c.installer.logic.session.host;

import com._1c.installer.model.distro.link.DistroLinkInfo;
import com._1c.installer.model.installed.InstalledComponentInfo;
import com._1c.installer.model.installed.InstalledLinkInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Stand-in: the target host: its products home and what is installed there (the inventory).
 */
public interface ITargetHostService {

    /**
     * The products home that what is installed next goes into.
     */
    Path getProductsHome();

    List<InstalledProductInfo> getInstalledProducts();

    /**
     * Installed products whose id, version and architecture match the globs; a {@code null} glob
     * matches all.
     */
    List<InstalledProductInfo> findInstalledProducts(@Nullable String id, @Nullable String version,
            @Nullable String arch);

    /**
     * The installed components of the product, empty if it is not installed.
     */
    List<InstalledComponentInfo> getInstalledComponents(ProductKey productKey);

    /**
     * Installed components of the product whose id and version match the globs; a {@code null}
     * glob matches all.
     */
    List<InstalledComponentInfo> findInstalledComponents(ProductKey productKey, @Nullable String id,
            @Nullable String version);

    /**
     * Resolves a link of the session's distro against the installed folder of its owner.
     */
    InstalledLinkInfo resolveLink(DistroLinkInfo link);

    /**
     * Whether this installer may uninstall the product: the installer version it declared is not
     * above this installer's.
     */
    boolean canBeUninstalled(ProductKey productKey);
}
