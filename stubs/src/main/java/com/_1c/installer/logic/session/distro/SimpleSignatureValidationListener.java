package com._1c.installer.logic.session.distro;

import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;

/**
 * Stand-in: hears the signature warnings of a distro, its products, components and installers;
 * every method does nothing unless overridden.
 */
public class SimpleSignatureValidationListener {

    public void onDistroWarning(DistroInfo info) {
    }

    public void onProductWarning(DistroProductInfo info) {
    }

    public void onComponentWarning(DistroComponentInfo info) {
    }

    public void onInstallerWarning(InstallerComponent info) {
    }
}
