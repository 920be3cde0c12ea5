package com._1c.installer.logic.session.install;

/**
 * Stand-in: the distro, a product or a component to install is not signed; confirmed by
 * {@link InstallationActionRequest.Builder#setIgnoreSignatureWarnings(boolean)}.
 */
public interface ISignatureValidationFailure extends IPreconditionFailure {
}
