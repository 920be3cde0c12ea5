package com._1c.installer.cli.commands;

import com.google.common.base.Strings;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class PrettyOutputRenderer
{
	public final static String ITEM_START = "  - ";
	public final static String ITEM_PAD = "    ";
	private final static String ITEM_BEGIN = "  > ";

	/**
	 * Platform line separator, so items are joined with "\r\n" on Windows and "\n" elsewhere.
	 */
	public final static String SEPARATOR = System.lineSeparator();

	/**
	 * Добавляет к каждой строке текста префикс {@link #ITEM_BEGIN}.
	 */
	public static String beginItem(String message)
	{
		return processItem(ITEM_BEGIN, message);
	}

	/**
	 * Добавляет к каждой строке строкового представления значения префикс {@link #ITEM_START}.
	 */
	public static String startItem(Object value)
	{
		return startItem(Objects.toString(value));
	}

	/**
	 * Добавляет к каждой строке текста префикс {@link #ITEM_START}.
	 */
	public static String startItem(String message)
	{
		return processItem(ITEM_START, message);
	}

	/**
	 * Добавляет к каждой строке текста отступ {@link #ITEM_PAD}.
	 */
	public static String padItem(String message)
	{
		return processItem(ITEM_PAD, message);
	}

	/**
	 * Заменяет символ копирайта на {@code (c)}.
	 */
	public static String fixCopyrightSymbol(@Nullable String message)
	{
		return Strings.nullToEmpty(message).replace("\u00A9", "(c)");
	}

	/**
	 * Null or empty gives an empty string, and the items are joined with no separator after the
	 * last one.
	 */
	public static String asLayoutList(List<String> list)
	{
		if (list == null || list.isEmpty()) {
			return "";
		}
		return list.stream().map(l -> PrettyOutputRenderer.startItem(l))
				.collect(Collectors.joining(SEPARATOR));
	}

	/**
	 * Input lines may end with "\n" or "\r\n"; output lines use SEPARATOR. For example, "a\nb"
	 * with the pad "  - " gives "  - a", SEPARATOR, then "  - b".
	 */
	private static String processItem(String pad, String message)
	{
		StringBuilder builder = new StringBuilder();
		// split drops trailing empty strings, so a message ending in "\n" gets one trailing
		// separator and no padded empty line.
		for (String line : message.split("\r?\n")) {
			builder.append(pad).append(line).append(SEPARATOR);
		}
		// trim last line separator if not required
		return message.endsWith("\n") ? builder.toString()
				: builder.substring(0, builder.length() - SEPARATOR.length());
	}

	private PrettyOutputRenderer()
	{
		// utility
	}
}
