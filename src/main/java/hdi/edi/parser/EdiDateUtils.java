/*
 * Static helpers turning EDI date and time text into java.time values: dates as eight digits
 * yyyyMMdd, times as four digits HHmm, and date-times as twelve digits with a date-only fallback
 * that yields midnight.
 */
package hdi.edi.parser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class EdiDateUtils {
    public static DateTimeFormatter EDI_DATE_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    public static DateTimeFormatter EDI_TIME_FORMAT =
            DateTimeFormatter.ofPattern("HHmm");
    
    public static LocalDate localDateFromStr(String dtStr) {
        // BASIC_ISO_DATE wants yyyyMMdd, so an eight-digit string parses and anything else throws
        // DateTimeParseException.
        return LocalDate.parse(dtStr, DateTimeFormatter.BASIC_ISO_DATE);
    }
    
    public static LocalTime localTimeFromStr(String dtStr) {
        // Exactly hours then minutes, e.g. "0930" gives 09:30.
        return LocalTime.parse(dtStr, EDI_TIME_FORMAT);
    }
    
    /**
     * Parses dates in EDI_DATE_TIME_FORMAT.
     * Time is optional and if it is not present we default to midnight 00:00
     */
    public static LocalDateTime localDateTimeFromStr(String dtStr) {
        LocalDateTime dt;
        try {
            dt = LocalDateTime.parse(dtStr, EDI_DATE_TIME_FORMAT);
        }
        catch(DateTimeParseException  parseException) {
            // A twelve-digit parse failed, so the text is retried as an eight-digit date; if that
            // also fails, its DateTimeParseException reaches the caller.
            LocalDate d = localDateFromStr(dtStr);
            dt = d.atStartOfDay();
        }
        return dt;
    }
    
    private EdiDateUtils(){
        // Throwing here also stops instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
    
}
