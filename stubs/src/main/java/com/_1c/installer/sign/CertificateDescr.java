package com._1c.installer.sign;

/**
 * Stand-in: a certificate of a signature. Distros of the stand-ins carry no certificates, so
 * nothing makes one; only the question the callers ask is here.
 */
public interface CertificateDescr {

    /**
     * Whether the certificate is still valid.
     */
    boolean isActual();
}
