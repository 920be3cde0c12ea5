package com._1c.installer.logic.session.install;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Stand-in: a product to install, the components chosen for it and the user to create or update.
 */
public final class ProductInstallationParams {

    private final ProductKey key;
    private final Set<ComponentKey> selectedComponents;
    private final IUserParameters userParameters;

    private ProductInstallationParams(Builder builder) {
        this.key = builder.key;
        this.selectedComponents = ImmutableSet.copyOf(builder.selectedComponents);
        this.userParameters = builder.userInfo;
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

    @Nullable
    public IUserParameters getUserParameters() {
        return userParameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductInstallationParams)) {
            return false;
        }
        ProductInstallationParams that = (ProductInstallationParams) o;
        return key.equals(that.key) && selectedComponents.equals(that.selectedComponents)
                && Objects.equals(userParameters, that.userParameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, selectedComponents, userParameters);
    }

    /**
     * Builds {@link ProductInstallationParams}; the key and the components are required.
     */
    public static final class Builder {

        private ProductKey key;
        private Set<ComponentKey> selectedComponents;
        private IUserParameters userInfo;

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

        public Builder setUserInfo(@Nullable IUserParameters userInfo) {
            this.userInfo = userInfo;
            return this;
        }

        public ProductInstallationParams build() {
            Preconditions.checkState(key != null, "key must be set");
            Preconditions.checkState(selectedComponents != null, "selected components must be set");
            return new ProductInstallationParams(this);
        }
    }
}
