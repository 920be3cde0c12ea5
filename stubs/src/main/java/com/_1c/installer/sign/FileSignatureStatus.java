package com._1c.installer.sign;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in: the signature status of a distro file. Whether it is signed comes from the
 * {@code signed:} flag of {@code distro.yml}; there are no real certificates, so a signed file
 * never has a warning.
 */
public final class FileSignatureStatus {

    private final boolean signed;
    private final String file;

    public FileSignatureStatus(boolean signed, String file) {
        Preconditions.checkArgument(file != null, "file must not be null");
        this.signed = signed;
        this.file = file;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean hasSignatureWarning() {
        return false;
    }

    /**
     * The path of the signed item.
     */
    public String getFile() {
        return file;
    }

    public boolean isCertPathLeadsToTrustedAuthorityCert() {
        return signed;
    }

    public List<CertificateDescr> getCerts() {
        return Collections.emptyList();
    }
}
