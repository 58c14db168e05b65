package hdi.edi.parser;

import hdi.util.FormattingUtils;

import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * Formats element values as short text for people: dates as MM/dd/yyyy, qualifiers with their
 * description and code, decimals as plain numbers.
 */
public class EltFormatter {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * A null value gives an empty string.
     */
    public String formatEltVal(Elt elt) {
        if (elt.val() == null)
            return "";
        return switch (elt.dataType()) {
            case DATE -> elt.dateVal().format(DATE_FORMAT);
            case DATE_TIME -> FormattingUtils.formatDateTimeShort(elt.dateTimeVal());
            case TIME -> elt.timeVal().format(TIME_FORMAT);
            case FLOAT, DOUBLE, BIG_DEC -> elt.bigDecimalVal().toPlainString();
            case QUALIFIER -> StringUtils.isBlank(elt.qualifier().desc()) ? elt.qualifier().ediValue()
                    : elt.qualifier().desc() + " (" + elt.qualifier().ediValue() + ")";
            case CODE_ENTITY -> elt.codeEntity().code();
            default -> elt.valAsStr();
        };
    }
}
