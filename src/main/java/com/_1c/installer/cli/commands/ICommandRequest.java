package com._1c.installer.cli.commands;

/**
 * Represents request for call a command
 *
 */
public interface ICommandRequest {
}
