package com._1c.installer.logic.impl;

import com._1c.installer.logic.session.install.IHardwareValidationFailure;
import com._1c.installer.logic.session.install.IPreconditionFailure;
import com._1c.installer.logic.session.install.IProductsHomeNotEmptyFailure;
import com._1c.installer.logic.session.install.ISignatureValidationFailure;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in helper: the failed preconditions an installation run reports.
 */
final class PreconditionFailures {

    private PreconditionFailures() {
    }

    /**
     * A failure with one text per problem.
     */
    private abstract static class Failure implements IPreconditionFailure {

        private final List<String> errors;

        Failure(List<String> errors) {
            this.errors = ImmutableList.copyOf(errors);
        }

        @Override
        public List<String> getErrors() {
            return errors;
        }
    }

    /**
     * Folders the run would write exist and belong to no installed product.
     */
    static final class ProductsHomeNotEmpty extends Failure implements IProductsHomeNotEmptyFailure {

        private final Set<Path> existingPaths;

        ProductsHomeNotEmpty(Set<Path> existingPaths) {
            super(existingPaths.stream().map(p -> "Already exists: " + p).collect(Collectors.toList()));
            this.existingPaths = ImmutableSet.copyOf(existingPaths);
        }

        @Override
        public Set<Path> getExistingPaths() {
            return existingPaths;
        }
    }

    /**
     * The distro, a product or a component to install is not signed.
     */
    static final class SignatureValidation extends Failure implements ISignatureValidationFailure {

        SignatureValidation(List<String> errors) {
            super(errors);
        }
    }

    /**
     * This machine has less memory than a product to install needs.
     */
    static final class HardwareValidation extends Failure implements IHardwareValidationFailure {

        HardwareValidation(List<String> errors) {
            super(errors);
        }
    }
}
