/*
 * Holds the outcome of an uninstall command as a list of product keys and a list of command
 * exceptions, both fixed at construction.
 */
package com._1c.installer.cli.commands.uninstall;

import com._1c.installer.cli.commands.CommandException;
import com._1c.installer.cli.commands.ICommandResponse;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

public class UninstallResponse implements ICommandResponse {

    private final List<ProductKey> uninstallProductKeys;
    private final List<CommandException> exceptions;

    /**
     * Null lists fail with IllegalArgumentException. Both lists are copied into Guava immutable
     * lists, so later changes to the caller's lists are not seen, and null elements are rejected
     * by the copy.
     */
    public UninstallResponse(List<ProductKey> uninstallProductKeys, List<CommandException> exceptions) {
        Preconditions.checkArgument(uninstallProductKeys != null, "uninstallProductKeys must be not null");
        Preconditions.checkArgument(exceptions != null, "exceptions must be not null or empty");
        
        this.uninstallProductKeys = ImmutableList.copyOf(uninstallProductKeys);
        this.exceptions = ImmutableList.copyOf(exceptions);
    }

    @Override
    public List<CommandException> getExceptions() {
        return exceptions;
    }
    
    public @Nonnull List<ProductKey> getUninstallProductKeys() {
        return uninstallProductKeys;
    }
}
