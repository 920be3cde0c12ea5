package com._1c.installer.model.distro.distro;

import com._1c.installer.sign.FileSignatureStatus;
import com.google.common.base.Preconditions;

/**
 * Stand-in: an installer shipped inside a distro, with its signature status.
 */
public final class InstallerComponent {

    private final String displayName;
    private final FileSignatureStatus carSignatureStatus;

    public InstallerComponent(String displayName, FileSignatureStatus carSignatureStatus) {
        Preconditions.checkArgument(displayName != null, "displayName must not be null");
        Preconditions.checkArgument(carSignatureStatus != null, "carSignatureStatus must not be null");
        this.displayName = displayName;
        this.carSignatureStatus = carSignatureStatus;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FileSignatureStatus getCarSignatureStatus() {
        return carSignatureStatus;
    }
}
