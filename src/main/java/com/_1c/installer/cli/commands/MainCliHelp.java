package com._1c.installer.cli.commands;

import com._1c.installer.info.IInstallerInfoService;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Формирует общую справку {@code help} для CLI.
 * 
 */
public class MainCliHelp
{
	@Inject
	private IInstallerInfoService infoService;

	@VisibleForTesting
	@Inject
	HelpLoader helpLoader;

	/**
	 * Получить справку начального уровня
	 * 
	 * @return строка со справкой
	 */
	@Nullable
	public String help()
	{
		String title = infoService.getTitle() + " " +
				PrettyOutputRenderer.fixCopyrightSymbol(infoService.getCopyright()) + "\n\n";
		return title + helpLoader.help(getClass());
	}
}
