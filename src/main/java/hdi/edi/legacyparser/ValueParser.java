package hdi.edi.legacyparser;

import hdi.edi.parserhelper.ParsingError;
import hdi.edi.parserhelper.ParsingErrorSeverity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the raw text of a field into a typed value by its {@link FieldMeta}: dates (CCYYMMDD) give
 * LocalDate, times (HHMM[SS]) LocalTime, numbers Integer (BigDecimal when too long for an int),
 * decimals BigDecimal. Numbers may carry a signed overpunch in their last character ("{" and "A"-"I"
 * for 0-9 positive, "}" and "J"-"R" for 0-9 negative), and a decimal without a point gets the
 * field's scale as implied decimal places: "000125{" with scale 2 gives 12.50. A blank value gives
 * null; a value that does not parse is kept as trimmed text and an error is added.
 */
public class ValueParser {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final String POSITIVE_OVERPUNCH = "{ABCDEFGHI";
    private static final String NEGATIVE_OVERPUNCH = "}JKLMNOPQR";

    public Object parseValue(FieldMeta fieldMeta, String rawVal, List<ParsingError> errors) {
        if (StringUtils.isBlank(rawVal)) {
            return null;
        }
        String val = rawVal.trim();
        EdiDataType type = fieldMeta == null ? null : fieldMeta.type();
        if (type == null) {
            return val;
        }
        try {
            switch (type) {
                case DATE:
                    return LocalDate.parse(val, DATE_FORMAT);
                case TIME:
                    return LocalTime.parse(val, DateTimeFormatter.ofPattern(StringUtils.left("HHmmss", val.length())));
                case NUMERIC:
                    BigDecimal num = parseNumber(val, 0);
                    return num.scale() <= 0 && num.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0
                            ? (Object) num.intValueExact() : num;
                case DECIMAL:
                    return parseNumber(val, fieldMeta.scale());
                default:
                    return val;
            }
        } catch (IllegalArgumentException | ArithmeticException | DateTimeParseException e) {
            errors.add(new ParsingError(ParsingErrorSeverity.WARNING,
                    String.format("Invalid %s value for %s", type.name().toLowerCase(), fieldMeta.name()), rawVal));
            return val;
        }
    }

    private BigDecimal parseNumber(String val, int scale) {
        boolean isNegative = false;
        char last = val.charAt(val.length() - 1);
        int digit = POSITIVE_OVERPUNCH.indexOf(last);
        if (digit < 0) {
            digit = NEGATIVE_OVERPUNCH.indexOf(last);
            isNegative = digit >= 0;
        }
        if (digit >= 0) {
            val = val.substring(0, val.length() - 1) + digit;
        }
        BigDecimal num = new BigDecimal(val);
        if (scale > 0 && !val.contains(".")) {
            num = num.movePointLeft(scale);
        }
        return isNegative ? num.negate() : num;
    }
}
