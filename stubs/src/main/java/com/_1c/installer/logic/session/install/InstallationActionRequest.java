package com._1c.installer.logic.session.install;

import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Stand-in: what one installation run does: products to install and to uninstall, a new products
 * home, and the confirmations of failed preconditions.
 */
public final class InstallationActionRequest {

    private final List<ProductInstallationParams> productsToInstall;
    private final List<ProductUninstallationParams> productsToUninstall;
    private final Path productsHome;
    private final Set<Path> directoriesToDelete;
    private final boolean ignoreSignatureWarnings;
    private final boolean ignoreHardwareChecks;

    private InstallationActionRequest(Builder builder) {
        this.productsToInstall = ImmutableList.copyOf(builder.productsToInstall.values());
        this.productsToUninstall = ImmutableList.copyOf(builder.productsToUninstall.values());
        this.productsHome = builder.productsHome;
        this.directoriesToDelete = ImmutableSet.copyOf(builder.directoriesToDelete);
        this.ignoreSignatureWarnings = builder.ignoreSignatureWarnings;
        this.ignoreHardwareChecks = builder.ignoreHardwareChecks;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<ProductInstallationParams> getProductsToInstall() {
        return productsToInstall;
    }

    public List<ProductUninstallationParams> getProductsToUninstall() {
        return productsToUninstall;
    }

    /**
     * The new products home, {@code null} to keep the current one.
     */
    @Nullable
    public Path getProductsHome() {
        return productsHome;
    }

    /**
     * Existing folders the user agreed to delete before installing.
     */
    public Set<Path> getDirectoriesToDelete() {
        return directoriesToDelete;
    }

    public boolean isIgnoreSignatureWarnings() {
        return ignoreSignatureWarnings;
    }

    public boolean isIgnoreHardwareChecks() {
        return ignoreHardwareChecks;
    }

    /**
     * Builds an {@link InstallationActionRequest}; a product requested twice keeps the last request.
     */
    public static final class Builder {

        private final Map<ProductKey, ProductInstallationParams> productsToInstall = new LinkedHashMap<>();
        private final Map<ProductKey, ProductUninstallationParams> productsToUninstall = new LinkedHashMap<>();
        private Path productsHome;
        private Set<Path> directoriesToDelete = ImmutableSet.of();
        private boolean ignoreSignatureWarnings;
        private boolean ignoreHardwareChecks;

        private Builder() {
        }

        public Builder requestInstall(ProductInstallationParams params) {
            Preconditions.checkArgument(params != null, "params must not be null");
            productsToInstall.put(params.getKey(), params);
            return this;
        }

        public Builder requestUninstall(ProductUninstallationParams params) {
            Preconditions.checkArgument(params != null, "params must not be null");
            productsToUninstall.put(params.getKey(), params);
            return this;
        }

        public Builder changeProductsHome(Path productsHome) {
            Preconditions.checkArgument(productsHome != null, "productsHome must not be null");
            this.productsHome = productsHome;
            return this;
        }

        public Builder confirmDirectoriesDeletion(Set<Path> directories) {
            Preconditions.checkArgument(directories != null, "directories must not be null");
            this.directoriesToDelete = ImmutableSet.copyOf(directories);
            return this;
        }

        public Builder setIgnoreSignatureWarnings(boolean ignoreSignatureWarnings) {
            this.ignoreSignatureWarnings = ignoreSignatureWarnings;
            return this;
        }

        public Builder setIgnoreHardwareChecks(boolean ignoreHardwareChecks) {
            this.ignoreHardwareChecks = ignoreHardwareChecks;
            return this;
        }

        public InstallationActionRequest build() {
            return new InstallationActionRequest(this);
        }
    }
}
