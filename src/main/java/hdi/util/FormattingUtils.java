package hdi.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Display formatting of names, codes, numbers and dates.
 */
public class FormattingUtils {

    private static final DateTimeFormatter DATE_TIME_SHORT_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm");

    /**
     * Appends val to s with the separator between them. A blank val leaves s as is; a blank s
     * gives val alone, without the separator. For example concat("Smith", "John", ", ") gives
     * "Smith, John".
     */
    public static String concat(String s, String val, String separator) {
        return concat(s, val, separator, "");
    }

    /**
     * As concat(s, val, separator), with suffix after val, e.g. concat("John", "Self", " (", ")")
     * gives "John (Self)". Separator and suffix only go between s and val, so a blank s gives val
     * alone.
     */
    public static String concat(String s, String val, String separator, String suffix) {
        if (StringUtils.isBlank(val)) {
            return s;
        }
        if (StringUtils.isBlank(s)) {
            return val;
        }
        return s + separator + val + suffix;
    }

    /**
     * "code - desc", or whichever of the two is not blank.
     */
    public static String formatCodeDesc(String code, String desc) {
        return concat(code, desc, " - ");
    }

    /**
     * With grouping, e.g. 12345 gives "12,345".
     */
    public static String formatInt(int val) {
        return NumberFormat.getIntegerInstance(Locale.US).format(val);
    }

    /**
     * US dollars, e.g. 1234.5 gives "$1,234.50". Null gives null.
     */
    public static String formatAmountAsCurrency(BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        return NumberFormat.getCurrencyInstance(Locale.US).format(amount);
    }

    /**
     * For example "01/31/2024 13:05". Null gives null.
     */
    public static String formatDateTimeShort(LocalDateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        return dateTime.format(DATE_TIME_SHORT_FORMAT);
    }
}
