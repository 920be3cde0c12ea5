package com._1c.installer.logic.impl;

import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.model.distro.link.DistroApplicationLinkInfo;
import com._1c.installer.model.distro.link.DistroDocumentLinkInfo;
import com._1c.installer.model.distro.link.DistroLinkInfo;
import com._1c.installer.model.distro.link.DistroWebLinkInfo;
import com._1c.installer.model.installed.InstalledApplicationLinkInfo;
import com._1c.installer.model.installed.InstalledComponentInfo;
import com._1c.installer.model.installed.InstalledDocumentLinkInfo;
import com._1c.installer.model.installed.InstalledLinkInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.installer.model.installed.InstalledWebLinkInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Stand-in: the target host of a session, as its inventory describes it.
 */
final class TargetHostService implements ITargetHostService {

    private final Inventory inventory;
    private final LoadedDistro distro;
    private final IInstallerInfoService installerInfo;

    TargetHostService(Inventory inventory, LoadedDistro distro, IInstallerInfoService installerInfo) {
        this.inventory = inventory;
        this.distro = distro;
        this.installerInfo = installerInfo;
    }

    @Override
    public Path getProductsHome() {
        return inventory.getProductsHome();
    }

    @Override
    public List<InstalledProductInfo> getInstalledProducts() {
        return inventory.getEntries().stream().map(TargetHostService::toInfo).collect(Collectors.toList());
    }

    @Override
    public List<InstalledProductInfo> findInstalledProducts(@Nullable String id, @Nullable String version,
            @Nullable String arch) {
        String archGlob = arch == null ? null : arch.toLowerCase(Locale.ROOT);
        return getInstalledProducts().stream()
                .filter(p -> Globs.matches(id, p.getId()))
                .filter(p -> Globs.matches(version, p.getVersion().toString()))
                .filter(p -> Globs.matches(archGlob, p.getArchitecture().getName()))
                .collect(Collectors.toList());
    }

    @Override
    public List<InstalledComponentInfo> getInstalledComponents(ProductKey productKey) {
        return inventory.find(productKey)
                .map(e -> e.components.keySet().stream().map(InstalledComponentInfo::new).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    @Override
    public List<InstalledComponentInfo> findInstalledComponents(ProductKey productKey, @Nullable String id,
            @Nullable String version) {
        return getInstalledComponents(productKey).stream()
                .filter(c -> Globs.matches(id, c.getKey().getId()))
                .filter(c -> Globs.matches(version, c.getKey().getVersion().toString()))
                .collect(Collectors.toList());
    }

    @Override
    public InstalledLinkInfo resolveLink(DistroLinkInfo link) {
        if (link instanceof DistroWebLinkInfo) {
            return new InstalledWebLinkInfo(link.getDisplayName(), ((DistroWebLinkInfo) link).getUrl());
        }
        LoadedDistro.LinkOwner owner = distro.getLinkOwner(link);
        if (owner == null) {
            throw new IllegalArgumentException("The link '" + link.getDisplayName() + "' is not of this distro");
        }
        Path home = inventory.find(owner.product).map(e -> e.home).orElse(inventory.getProductsHome());
        Path folder = owner.component == null
                ? InstalledFilesLayout.getProductDir(home, owner.product)
                : InstalledFilesLayout.getComponentDir(home, owner.component);
        if (link instanceof DistroDocumentLinkInfo) {
            return new InstalledDocumentLinkInfo(link.getDisplayName(),
                    folder.resolve(((DistroDocumentLinkInfo) link).getPath()).toAbsolutePath().normalize());
        }
        if (link instanceof DistroApplicationLinkInfo) {
            DistroApplicationLinkInfo application = (DistroApplicationLinkInfo) link;
            return new InstalledApplicationLinkInfo(link.getDisplayName(),
                    folder.resolve(application.getPath()).toAbsolutePath().normalize(), application.getArgs());
        }
        throw new IllegalArgumentException("Unknown link type: " + link.getClass().getName());
    }

    @Override
    public boolean canBeUninstalled(ProductKey productKey) {
        return inventory.find(productKey)
                .map(e -> e.installerVersion.compareTo(installerInfo.getVersion()) <= 0)
                .orElse(false);
    }

    private static InstalledProductInfo toInfo(Inventory.Entry entry) {
        return new InstalledProductInfo(entry.key, entry.name, entry.vendor, entry.copyright);
    }
}
