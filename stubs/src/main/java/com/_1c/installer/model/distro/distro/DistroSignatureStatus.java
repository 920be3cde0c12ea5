package com._1c.installer.model.distro.distro;

import com._1c.installer.sign.CertificateDescr;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in: the signature status of a whole distro, from the {@code signed:} flag at the top of
 * {@code distro.yml}; there are no real certificates.
 */
public final class DistroSignatureStatus {

    private final boolean signed;
    private final String distroFileName;

    public DistroSignatureStatus(boolean signed, String distroFileName) {
        Preconditions.checkArgument(distroFileName != null, "distroFileName must not be null");
        this.signed = signed;
        this.distroFileName = distroFileName;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean hasDarSignatureWarning() {
        return false;
    }

    public String getDistroFileName() {
        return distroFileName;
    }

    public boolean isCertPathLeadsToTrustedAuthorityCert() {
        return signed;
    }

    public List<CertificateDescr> getCerts() {
        return Collections.emptyList();
    }
}
