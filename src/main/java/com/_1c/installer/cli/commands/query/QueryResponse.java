/*
 * Wraps the query result as a non-null text document and never reports exceptions, since
 * getExceptions returns an empty list.
 */
package com._1c.installer.cli.commands.query;

import com._1c.installer.cli.commands.CommandException;
import com._1c.installer.cli.commands.ICommandResponse;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * Query command response
 */
public final class QueryResponse implements ICommandResponse {

    private final String document;

    public QueryResponse(String document) {

        // A null document fails here with IllegalArgumentException, so getDocument cannot return
        // null.
        Preconditions.checkArgument(document != null, "document must be not null");

        this.document = document;
    }

    @Override
    public List<CommandException> getExceptions() {
        return Collections.emptyList();
    }

    public String getDocument() {
        return document;
    }
}
