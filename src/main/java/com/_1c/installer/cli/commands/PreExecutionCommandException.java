package com._1c.installer.cli.commands;

/**
 * Ошибка, возникшая до начала фактического исполнения команды.
 * 
 */
public class PreExecutionCommandException extends CommandException
{
	/**
	 * Base for failures found before a command starts to execute.
	 */
	public PreExecutionCommandException(String message)
	{
		super(message);
	}
}
