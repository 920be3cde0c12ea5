package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;

/**
 * Stand-in: where installed files go inside a products home.
 */
public final class InstalledFilesLayout {

    private InstalledFilesLayout() {
    }

    /**
     * The folder of a product: {@code home/products/<id>-<version>-<arch>}.
     */
    public static Path getProductDir(Path productsHome, ProductKey key) {
        return productsHome.resolve("products")
                .resolve(key.getId() + "-" + key.getVersion() + "-" + key.getArchitecture().getName());
    }

    /**
     * The folder of a component: {@code home/components/<id>-<version>}.
     */
    public static Path getComponentDir(Path productsHome, ComponentKey key) {
        return productsHome.resolve("components").resolve(key.getId() + "-" + key.getVersion());
    }
}
