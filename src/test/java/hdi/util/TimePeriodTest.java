/*
 * Checks how TimePeriod turns a reference day into start and end dates, with a fixed day for
 * THIS_YEAR and the current date for LAST_MONTH.
 */
package hdi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class TimePeriodTest {

    @Test
    void thisYearRunsFromJanuaryFirstToTheGivenDay() {
        LocalDate day = LocalDate.of(2023, 8, 9);
        assertEquals(LocalDate.of(2023, 1, 1), TimePeriod.THIS_YEAR.getStartDate(day));
        assertEquals(day, TimePeriod.THIS_YEAR.getEndDate(day));
    }

    @Test
    void dateRangeOfLastMonthIsTheWholePreviousMonth() {
        DateRange range = TimePeriod.LAST_MONTH.getDateRange();
        // LAST_MONTH should run from one month before the first of this month to the day before
        // it.
        LocalDate firstOfThisMonth = LocalDate.now().withDayOfMonth(1);
        assertEquals(firstOfThisMonth.minusMonths(1), range.startDate());
        assertEquals(firstOfThisMonth.minusDays(1), range.endDate());
    }
}
