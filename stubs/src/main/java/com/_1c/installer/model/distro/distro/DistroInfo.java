package com._1c.installer.model.distro.distro;

import com._1c.packaging.model.shared.Architecture;
import com.google.common.base.Preconditions;

/**
 * Stand-in: the description of a distro: its title, architecture and signature status.
 */
public final class DistroInfo {

    private final String title;
    private final Architecture architecture;
    private final DistroSignatureStatus signatureStatus;

    public DistroInfo(String title, Architecture architecture, DistroSignatureStatus signatureStatus) {
        Preconditions.checkArgument(title != null, "title must not be null");
        Preconditions.checkArgument(architecture != null, "architecture must not be null");
        Preconditions.checkArgument(signatureStatus != null, "signatureStatus must not be null");
        this.title = title;
        this.architecture = architecture;
        this.signatureStatus = signatureStatus;
    }

    public String getTitle() {
        return title;
    }

    public Architecture getArchitecture() {
        return architecture;
    }

    public DistroSignatureStatus getSignatureStatus() {
        return signatureStatus;
    }
}
