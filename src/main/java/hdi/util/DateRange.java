/*
 * Immutable date range with inclusive ends; Lombok generates a constructor, fluent startDate() and
 * endDate() getters, equality and toString.
 */
package hdi.util;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A range of dates, both ends included.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class DateRange {
    private final LocalDate startDate;
    private final LocalDate endDate;
}
