package com._1c.installer.logic.impl;

import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.link.DistroLinkInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Stand-in helper: a distro read from {@code distro.yml}, with what the model objects do not
 * carry: default products, memory needs, the owner of each link and where the files are.
 */
final class LoadedDistro {

    private static final LoadedDistro NONE = new LoadedDistro(null, null, Collections.emptyList(),
            Collections.emptySet(), Collections.emptyMap(), new IdentityHashMap<>());

    private final Path root;
    private final DistroInfo info;
    private final List<DistroProductInfo> products;
    private final Set<ProductKey> defaultProducts;
    private final Map<ProductKey, Long> minMemoryMb;
    private final Map<DistroLinkInfo, LinkOwner> linkOwners;

    LoadedDistro(@Nullable Path root, @Nullable DistroInfo info, List<DistroProductInfo> products,
            Set<ProductKey> defaultProducts, Map<ProductKey, Long> minMemoryMb,
            IdentityHashMap<DistroLinkInfo, LinkOwner> linkOwners) {
        this.root = root;
        this.info = info;
        this.products = ImmutableList.copyOf(products);
        this.defaultProducts = ImmutableSet.copyOf(defaultProducts);
        this.minMemoryMb = ImmutableMap.copyOf(minMemoryMb);
        this.linkOwners = linkOwners;
    }

    /**
     * No distro: the source is not set or has no {@code distro.yml}.
     */
    static LoadedDistro none() {
        return NONE;
    }

    boolean isFound() {
        return info != null;
    }

    Optional<DistroInfo> getInfo() {
        return Optional.ofNullable(info);
    }

    List<DistroProductInfo> getProducts() {
        return products;
    }

    boolean isDefault(ProductKey key) {
        return defaultProducts.contains(key);
    }

    long getMinMemoryMb(ProductKey key) {
        return minMemoryMb.getOrDefault(key, 0L);
    }

    Optional<DistroProductInfo> findProduct(ProductKey key) {
        return products.stream().filter(p -> p.getProductKey().equals(key)).findFirst();
    }

    /**
     * The product or component a link of this distro belongs to, {@code null} for a foreign link.
     */
    @Nullable
    LinkOwner getLinkOwner(DistroLinkInfo link) {
        return linkOwners.get(link);
    }

    /**
     * The product's own files in the distro: {@code products/<id>}.
     */
    Path getProductFolder(ProductKey key) {
        return root.resolve("products").resolve(key.getId());
    }

    /**
     * The component's files in the distro: {@code components/<id>}.
     */
    Path getComponentFolder(ComponentKey key) {
        return root.resolve("components").resolve(key.getId());
    }

    /**
     * The owner of a link: a product, or a component of a product.
     */
    static final class LinkOwner {

        final ProductKey product;
        @Nullable
        final ComponentKey component;

        LinkOwner(ProductKey product, @Nullable ComponentKey component) {
            this.product = product;
            this.component = component;
        }
    }
}
