package com._1c.installer.logic.session.install;

/**
 * Stand-in: this machine does not meet a product's hardware requirements; confirmed by
 * {@link InstallationActionRequest.Builder#setIgnoreHardwareChecks(boolean)}.
 */
public interface IHardwareValidationFailure extends IPreconditionFailure {
}
