package com._1c.installer.model.distro.product;

import com._1c.installer.model.distro.component.ComponentInfo;
import com._1c.installer.model.distro.link.DistroLinkInfo;
import com._1c.installer.sign.FileSignatureStatus;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Stand-in: a component of a distro product, as {@code distro.yml} declares it.
 */
public final class DistroComponentInfo implements ComponentInfo {

    private final ComponentKey componentKey;
    private final String displayName;
    private final List<DistroLinkInfo> links;
    private final FileSignatureStatus carSignatureStatus;
    private final boolean installedByDefault;
    private final boolean mandatory;
    private final List<String> requiredIds;

    /**
     * @param installedByDefault chosen by the "default" mode
     * @param mandatory          always installed with its product
     * @param requiredIds        ids of the components of the same product it requires
     */
    public DistroComponentInfo(ComponentKey componentKey, String displayName, List<DistroLinkInfo> links,
            FileSignatureStatus carSignatureStatus, boolean installedByDefault, boolean mandatory,
            List<String> requiredIds) {
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
        Preconditions.checkArgument(displayName != null, "displayName must not be null");
        Preconditions.checkArgument(carSignatureStatus != null, "carSignatureStatus must not be null");
        this.componentKey = componentKey;
        this.displayName = displayName;
        this.links = ImmutableList.copyOf(links);
        this.carSignatureStatus = carSignatureStatus;
        this.installedByDefault = installedByDefault;
        this.mandatory = mandatory;
        this.requiredIds = ImmutableList.copyOf(requiredIds);
    }

    @Override
    public ComponentKey getComponentKey() {
        return componentKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<DistroLinkInfo> getLinks() {
        return links;
    }

    public FileSignatureStatus getCarSignatureStatus() {
        return carSignatureStatus;
    }

    boolean isInstalledByDefault() {
        return installedByDefault;
    }

    boolean isMandatory() {
        return mandatory;
    }

    List<String> getRequiredIds() {
        return requiredIds;
    }
}
