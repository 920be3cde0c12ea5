package com._1c.installer.logic.session.install;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

/**
 * Stand-in: an installed product and the components of it to uninstall; when they are all of its
 * components, the product goes too.
 */
public final class ProductUninstallationParams {

    private final ProductKey key;
    private final Set<ComponentKey> selectedComponents;

    private ProductUninstallationParams(Builder builder) {
        this.key = builder.key;
        this.selectedComponents = ImmutableSet.copyOf(builder.selectedComponents);
    }

    public static Builder builder() {
        return new Builder();
    }

    public ProductKey getKey() {
        return key;
    }

    public Set<ComponentKey> getSelectedComponents() {
        return selectedComponents;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductUninstallationParams)) {
            return false;
        }
        ProductUninstallationParams that = (ProductUninstallationParams) o;
        return key.equals(that.key) && selectedComponents.equals(that.selectedComponents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, selectedComponents);
    }

    /**
     * Builds {@link ProductUninstallationParams}; the key and the components are required.
     */
    public static final class Builder {

        private ProductKey key;
        private Set<ComponentKey> selectedComponents;

        private Builder() {
        }

        public Builder setKey(ProductKey key) {
            this.key = key;
            return this;
        }

        public Builder setSelectedComponents(Set<ComponentKey> selectedComponents) {
            this.selectedComponents = selectedComponents;
            return this;
        }

        public ProductUninstallationParams build() {
            Preconditions.checkState(key != null, "key must be set");
            Preconditions.checkState(selectedComponents != null, "selected components must be set");
            return new ProductUninstallationParams(this);
        }
    }
}
