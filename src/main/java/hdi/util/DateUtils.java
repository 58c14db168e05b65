package hdi.util;

import java.time.LocalDate;
import java.time.Period;

public class DateUtils {

    /**
     * Age in full years on the given date, e.g. born 2000-06-15 gives 23 on 2024-06-14 and 24 on
     * 2024-06-15. Null when either date is missing.
     */
    public static Integer age(LocalDate birthDate, LocalDate onThisDate) {
        if (birthDate == null || onThisDate == null) {
            return null;
        }
        return Period.between(birthDate, onThisDate).getYears();
    }
}
