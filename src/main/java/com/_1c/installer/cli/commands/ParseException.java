/*
 * Signals invalid command parameters found before the command runs.
 */
package com._1c.installer.cli.commands;

/**
 * Ошибка разбора параметров команды.
 * 
 */
public class ParseException extends PreExecutionCommandException
{
	public ParseException(String message)
	{
		super(message);
	}

}
