/*
 * Renders a one-line text progress bar with an optional status prefix, a two-decimal percentage
 * and a fixed-width bar. It remembers the last clamped progress, so step() can redraw it and
 * erase() can blank it.
 */
package com._1c.installer.cli.app;

import com.google.common.base.Strings;

import java.text.DecimalFormat;

/**
 * Класс для формирования прогресс бара.
 */
public class ProgressBar {

	private final int size;
	private final String status;
	private double lastProgress;

	private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("00.00");

	public ProgressBar(int size) {
		this(null, size);
	}

	public ProgressBar(String status, int size) {
		this.status = status;
		this.size = size;
	}

	public String step() {
		return step(lastProgress);
	}

	/**
	 * Функция формирования одного шага прогресс бара.
	 * 
	 * @param progress
	 *            текущее значение прогресса.
	 * @return String - строка прогресс бара.
	 */
	public String step(double progress) {
		lastProgress = progress;
		if (lastProgress < 0) {
			lastProgress = 0;
		}

		if (lastProgress > 1) {
			lastProgress = 1;
		}
		return formatBar(lastProgress, size);
	}

	/**
	 * Returns a carriage return, then as many spaces as the current bar's length plus shift, then
	 * another carriage return, so the cursor ends at the start of the line.
	 */
	public String erase(int shift) {
		int length = formatBar(lastProgress, size).length() + shift;
		return '\r' + Strings.repeat(" ", length) + '\r';
	}

	private String formatBar(double progress, int size) {
		String percent = PERCENT_FORMAT.format(progress * 100);
		// Rounding up means any progress above zero shows at least one mark; for size 20 and
		// progress 0.42, ceil(8.4) gives 9 '#' and 11 '.'.
		final int barSize = (int) Math.ceil(size * progress);

		StringBuilder bar = new StringBuilder();
		if (status != null) {
			bar.append(status).append(": ");
		}
		bar.append(percent);
		bar.append("% [");
		bar.append(Strings.repeat("#", barSize));
		bar.append(Strings.repeat(".", size - barSize));
		bar.append("]");
		return bar.toString();
	}
}
