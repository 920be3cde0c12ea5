package com._1c.installer.cli.commands;

/**
 * Ошибка, сигнализирующая о невыполненных предусловиях команды.
 * 
 */
public class PreconditionsFailedException extends PreExecutionCommandException
{
	/**
	 * Also a pre-execution failure, so it is handled the same way as ParseException.
	 */
	public PreconditionsFailedException(String message)
	{
		super(message);
	}
}
