package com._1c.installer.cli.commands.support;

import com._1c.installer.cli.commands.CommandException;
import com._1c.installer.cli.commands.ICommandResponse;

import java.util.Collections;
import java.util.List;

/**
 * Response for support commands that always reports an empty, unmodifiable exception list.
 */
public class SupportResponse implements ICommandResponse
{
	@Override
	public List<CommandException> getExceptions()
	{
		return Collections.emptyList();
	}
}
