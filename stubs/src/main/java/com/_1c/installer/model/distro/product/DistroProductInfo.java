package com._1c.installer.model.distro.product;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.model.distro.link.DistroLinkInfo;
import com._1c.installer.sign.FileSignatureStatus;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Stand-in: a product of a distro, as {@code distro.yml} declares it; equal by key.
 */
public final class DistroProductInfo {

    private final ProductKey productKey;
    private final String displayName;
    private final String vendor;
    private final CopyrightPeriod copyrightPeriod;
    private final SemanticVersion installerVersion;
    private final IDefaultProductUserInfo defaultUser;
    private final List<DistroLinkInfo> links;
    private final Map<ComponentKey, DistroComponentInfo> components = new LinkedHashMap<>();
    private final FileSignatureStatus parSignatureStatus;

    /**
     * @param installerVersion the least installer version that may install the product
     * @param defaultUser      the product's default user, {@code null} when it cannot manage one
     */
    public DistroProductInfo(ProductKey productKey, String displayName, String vendor, CopyrightPeriod copyrightPeriod,
            SemanticVersion installerVersion, @Nullable IDefaultProductUserInfo defaultUser,
            List<DistroLinkInfo> links, List<DistroComponentInfo> components, FileSignatureStatus parSignatureStatus) {
        Preconditions.checkArgument(productKey != null, "productKey must not be null");
        Preconditions.checkArgument(displayName != null, "displayName must not be null");
        Preconditions.checkArgument(vendor != null, "vendor must not be null");
        Preconditions.checkArgument(copyrightPeriod != null, "copyrightPeriod must not be null");
        Preconditions.checkArgument(installerVersion != null, "installerVersion must not be null");
        Preconditions.checkArgument(parSignatureStatus != null, "parSignatureStatus must not be null");
        this.productKey = productKey;
        this.displayName = displayName;
        this.vendor = vendor;
        this.copyrightPeriod = copyrightPeriod;
        this.installerVersion = installerVersion;
        this.defaultUser = defaultUser;
        this.links = ImmutableList.copyOf(links);
        for (DistroComponentInfo component : components) {
            Preconditions.checkArgument(this.components.put(component.getComponentKey(), component) == null,
                    "Duplicate component %s", component.getComponentKey());
        }
        this.parSignatureStatus = parSignatureStatus;
    }

    public ProductKey getProductKey() {
        return productKey;
    }

    public String getId() {
        return productKey.getId();
    }

    public SemanticVersion getVersion() {
        return productKey.getVersion();
    }

    public Architecture getArchitecture() {
        return productKey.getArchitecture();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVendor() {
        return vendor;
    }

    public CopyrightPeriod getCopyrightPeriod() {
        return copyrightPeriod;
    }

    public SemanticVersion getInstallerVersion() {
        return installerVersion;
    }

    /**
     * Whether an installer of the given version may install this product.
     */
    public boolean canBeInstalled(SemanticVersion currentInstallerVersion) {
        return installerVersion.compareTo(currentInstallerVersion) <= 0;
    }

    public boolean canManageUser() {
        return defaultUser != null;
    }

    /**
     * @throws IllegalStateException if the product cannot manage a user
     */
    public IDefaultProductUserInfo getDefaultUser() {
        Preconditions.checkState(defaultUser != null, "Product %s declares no user", productKey);
        return defaultUser;
    }

    public List<DistroLinkInfo> getLinks() {
        return links;
    }

    /**
     * @throws IllegalArgumentException if the product has no such component
     */
    public DistroComponentInfo getComponent(ComponentKey key) {
        DistroComponentInfo component = components.get(key);
        Preconditions.checkArgument(component != null, "Product %s has no component %s", productKey, key);
        return component;
    }

    public List<DistroComponentInfo> getAllComponents() {
        return ImmutableList.copyOf(components.values());
    }

    public Set<ComponentKey> getAllComponentKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(components.keySet()));
    }

    public Set<ComponentKey> getInstalledByDefaultComponentKeys() {
        Set<ComponentKey> result = new LinkedHashSet<>();
        components.values().stream().filter(DistroComponentInfo::isInstalledByDefault)
                .forEach(c -> result.add(c.getComponentKey()));
        return Collections.unmodifiableSet(result);
    }

    /**
     * The mandatory components and, transitively, every component that the selected and the
     * mandatory ones require, without those already selected.
     */
    public Set<ComponentKey> getMandatoryComponentsWithDependenciesIfAbsent(Set<ComponentKey> selected) {
        Set<ComponentKey> closure = new LinkedHashSet<>();
        Deque<ComponentKey> queue = new ArrayDeque<>();
        for (ComponentKey key : selected) {
            if (components.containsKey(key) && closure.add(key)) {
                queue.add(key);
            }
        }
        for (DistroComponentInfo component : components.values()) {
            if (component.isMandatory() && closure.add(component.getComponentKey())) {
                queue.add(component.getComponentKey());
            }
        }
        while (!queue.isEmpty()) {
            DistroComponentInfo component = components.get(queue.poll());
            for (String requiredId : component.getRequiredIds()) {
                for (DistroComponentInfo candidate : components.values()) {
                    if (candidate.getComponentKey().getId().equals(requiredId)
                            && closure.add(candidate.getComponentKey())) {
                        queue.add(candidate.getComponentKey());
                    }
                }
            }
        }
        closure.removeAll(selected);
        return closure;
    }

    public FileSignatureStatus getParSignatureStatus() {
        return parSignatureStatus;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof DistroProductInfo && productKey.equals(((DistroProductInfo) o).productKey));
    }

    @Override
    public int hashCode() {
        return productKey.hashCode();
    }
}
