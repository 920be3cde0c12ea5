package com._1c.packaging.model.shared;

import com.google.common.base.Preconditions;

/**
 * Stand-in: the years of a copyright, one year or a range of years.
 */
public final class CopyrightPeriod {

    private final int firstYear;
    private final int lastYear;

    public CopyrightPeriod(int firstYear, int lastYear) {
        Preconditions.checkArgument(firstYear <= lastYear, "first year %s is after last year %s", firstYear, lastYear);
        this.firstYear = firstYear;
        this.lastYear = lastYear;
    }

    /**
     * The period as text: {@code 2020-2024}, or {@code 2024} for a single year.
     */
    public static String toRangeString(CopyrightPeriod period) {
        Preconditions.checkArgument(period != null, "period must not be null");
        return period.firstYear == period.lastYear
                ? String.valueOf(period.firstYear)
                : period.firstYear + "-" + period.lastYear;
    }
}
