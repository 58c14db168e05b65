/*
 * Describes reporting date ranges as offsets counted in months or years back from a reference
 * date, with predefined constants for common ranges plus CUSTOM and ALL markers. getEndDate steps
 * back endPeriodOffset units and snaps to the end of that unit, unless the offset is 0, when the
 * reference date itself is the end. getStartDate steps back both offsets, snaps to the unit's end
 * and adds a day, so each range starts on the first day of a month or year. getDateRange and the
 * header of unnamed yearly periods use the current date.
 */
package hdi.util;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@EqualsAndHashCode
public class TimePeriod {

   /**
    * With a reference date of 2024-05-15 this gives 2024-01-01 through 2024-05-15, and LAST_YEAR
    * gives 2023-01-01 through 2023-12-31.
    */
   public static final TimePeriod THIS_YEAR = new TimePeriod("This Year")
      .unitType(ChronoUnit.YEARS).endPeriodOffset(0)
      .startPeriodOffset(1);

   public static final TimePeriod LAST_YEAR = new TimePeriod(null)
      .unitType(ChronoUnit.YEARS).endPeriodOffset(1)
      .startPeriodOffset(1);

   public static final TimePeriod YEAR_BEFORE_LAST = new TimePeriod(null)
      .unitType(ChronoUnit.YEARS).endPeriodOffset(2)
      .startPeriodOffset(1);

   public static final TimePeriod PREV_PREV_YEAR = new TimePeriod(null)
      .unitType(ChronoUnit.YEARS).endPeriodOffset(3)
      .startPeriodOffset(1);

   public static final TimePeriod PREV_PREV_PREV_YEAR = new TimePeriod(null)
      .unitType(ChronoUnit.YEARS).endPeriodOffset(4)
      .startPeriodOffset(1);

   public static final TimePeriod THIS_MONTH = new TimePeriod("This Month")
      .unitType(ChronoUnit.MONTHS).endPeriodOffset(0)
      .startPeriodOffset(1);

   public static final TimePeriod LAST_MONTH = new TimePeriod("Last Month")
      .unitType(ChronoUnit.MONTHS).endPeriodOffset(1)
      .startPeriodOffset(1);

   public static final TimePeriod MONTH_BEFORE_LAST = new TimePeriod("Previous Month")
      .unitType(ChronoUnit.MONTHS).endPeriodOffset(2)
      .startPeriodOffset(1);

   /**
    * From 2024-05-15 this starts on 2023-12-01, so the current partial month counts as one of the
    * six.
    */
   public static final TimePeriod SIX_MONTHS = new TimePeriod("Six Months")
      .unitType(ChronoUnit.MONTHS).endPeriodOffset(0)
      .startPeriodOffset(6);

   public static final TimePeriod THREE_MONTHS = new TimePeriod("Three Months")
      .unitType(ChronoUnit.MONTHS).endPeriodOffset(0)
      .startPeriodOffset(3);

   public static final TimePeriod PREV_THREE_MONTHS = new TimePeriod("Prev. Three Months")
      .unitType(ChronoUnit.MONTHS).endPeriodOffset(3)
      .startPeriodOffset(3);

   /**
    * From 2024-05-15 this spans 2024-02-01 through 2024-04-30, the three whole months before the
    * current one.
    */
   public static final TimePeriod LAST_QUARTER = new TimePeriod("Last Quarter")
      .unitType(ChronoUnit.MONTHS).endPeriodOffset(1)
      .startPeriodOffset(3);

   /**
    * These two set no unitType and keep both offsets at -1, so they carry only a header and a
    * type.
    */
   public static final TimePeriod CUSTOM = new TimePeriod("Custom Dates", Type.CUSTOM);
   public static final TimePeriod ALL = new TimePeriod("All Dates (No Filter)", Type.ALL);

   /**
    * Common Time periods we look at for Claim Date
    */
   public static List<TimePeriod> CLAIM_PERIODS = List.of(
      THIS_MONTH, LAST_MONTH,
      THREE_MONTHS, PREV_THREE_MONTHS, SIX_MONTHS, THIS_YEAR,
      LAST_YEAR, ALL,
      CUSTOM);

   /**
    * Header appears on the list of quick time periods
    */
   @Accessors(fluent = true)
   @Setter
   private String header;

   @Accessors(fluent = true)
   @Getter
   @Setter
   private Type type;

   /**
    * The no of units the endDate of the period is moved back from the given date.
    * 0 means the period ends on the given date (this month, this year etc.).
    */
   @Accessors(fluent = true)
   @Getter
   @Setter
   private int endPeriodOffset = -1;

   /**
    * the no of units the start date should be behind the endDate.
    * 3 for example means 3 years, or 3 months etc.
    */
   @Accessors(fluent = true)
   @Getter
   @Setter
   private int startPeriodOffset = -1;

   @Accessors(fluent = true)
   @Getter
   @Setter
   private ChronoUnit unitType;

   private TimePeriod() {
   }

   public TimePeriod(String header, Type type) {
      this.header = header;
      this.type = type;
   }

   public TimePeriod(String header) {
      this(header, Type.PREDEFINED);
   }

   /**
    * Headerless yearly constants are named after their start year, recomputed from today on each
    * call, so LAST_YEAR reads "2023" during 2024; other headerless periods give null.
    */
   public String header() {
      if (header != null) {
         return header;
      }
      if (this.unitType == ChronoUnit.YEARS) {
         // yearly periods without a header are named after the year they start in
         LocalDate today = LocalDate.now();
         LocalDate startDate = getStartDate(today);
         return Integer.toString(startDate.getYear());
      }
      return null;
   }

   public DateRange getDateRange() {
      // Reading the clock once keeps both ends on the same reference date.
      LocalDate now = LocalDate.now();
      return new DateRange(getStartDate(now), getEndDate(now));
   }

   public LocalDate getEndDate(LocalDate fromThisDate) {
      if (this.endPeriodOffset == 0) {
         // it's this year or this month etc.
         return fromThisDate;
      }
      LocalDate endDate = fromThisDate.minus(this.endPeriodOffset, this.unitType);
      endDate = getLastDateForTheUnitType(endDate, this.unitType);

      return endDate;
   }

   public LocalDate getStartDate(LocalDate fromThisDate) {
      // For PREV_THREE_MONTHS from 2024-05-15: minus 6 months is 2023-11-15, snapped to
      // 2023-11-30, plus one day gives 2023-12-01.
      LocalDate startDate = fromThisDate.minus(this.endPeriodOffset + this.startPeriodOffset, this.unitType);
      startDate = getLastDateForTheUnitType(startDate, this.unitType);
      return startDate.plusDays(1);
   }

   public static LocalDate getLastDateForTheUnitType(LocalDate date, ChronoUnit chronoUnit) {
      if (chronoUnit == ChronoUnit.MONTHS) {
         date = LocalDate.of(date.getYear(), date.getMonth(), 1);
         date = date.plusDays(date.lengthOfMonth() - 1);
      } else if (chronoUnit == ChronoUnit.YEARS) {
         // December always has 31 days, so this lands on 31 December; units other than months and
         // years return the date unchanged.
         date = LocalDate.of(date.getYear(), 12, 1);
         date = date.plusDays(date.lengthOfMonth() - 1);
      }
      return date;
   }

   public enum Type {
      PREDEFINED, CUSTOM, ALL
   }
}
