package com._1c.installer.model.installed;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

/**
 * Stand-in: a product installed on the target host; equal by key.
 */
public final class InstalledProductInfo {

    private final ProductKey key;
    private final String displayName;
    private final String vendor;
    private final CopyrightPeriod copyrightPeriod;

    public InstalledProductInfo(ProductKey key, String displayName, String vendor, CopyrightPeriod copyrightPeriod) {
        Preconditions.checkArgument(key != null, "key must not be null");
        Preconditions.checkArgument(displayName != null, "displayName must not be null");
        Preconditions.checkArgument(vendor != null, "vendor must not be null");
        Preconditions.checkArgument(copyrightPeriod != null, "copyrightPeriod must not be null");
        this.key = key;
        this.displayName = displayName;
        this.vendor = vendor;
        this.copyrightPeriod = copyrightPeriod;
    }

    public ProductKey getKey() {
        return key;
    }

    public String getId() {
        return key.getId();
    }

    public SemanticVersion getVersion() {
        return key.getVersion();
    }

    public Architecture getArchitecture() {
        return key.getArchitecture();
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

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof InstalledProductInfo && key.equals(((InstalledProductInfo) o).key));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
