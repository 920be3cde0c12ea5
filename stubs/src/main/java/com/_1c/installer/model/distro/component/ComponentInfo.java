package com._1c.installer.model.distro.component;

import com._1c.packaging.model.shared.ComponentKey;

/**
 * Stand-in: what every component description has, its key.
 */
public interface ComponentInfo {

    ComponentKey getComponentKey();
}
