/*
 * Lists claim status codes with their descriptions. The numbering has gaps, and some codes are two
 * digits. fromEdi resolves an EDI code to a constant by scanning all values with a
 * case-insensitive comparison. The nested converters persist a constant by its enum name and
 * restore it from that name, so stored data never holds the EDI code itself.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

@Getter
@Accessors(fluent = true)
public enum ClaimStatus implements EdiQualifier {

    PRIMARY("1", "Processed as Primary"),
    SECONDARY("2", "Processed as Secondary"),
    TERTIARY("3", "Processed as Tertiary"),
    DENIED("4", "Denied"),
    PRIMARY_FORWARDED("19", "Processed as Primary, Forwarded to Additional Payers"),
    SECONDARY_FORWARDED("20", "Processed as Secondary, Forwarded to Additional Payers"),
    TERTIARY_FORWARDED("21", "Processed as Tertiary, Forwarded to Additional Payers"),
    REVERSAL("22", "Reversal of Previous Payment"),
    NOT_OUR_CLAIM("23", "Not Our Claim"),
    PREDETERMINATION_NO_PAYMENT("25", "Predetermination Pricing Only - No Payment");

    private final String ediValue;
    private final String desc;

    /**
     * Compares whole strings, so "19" matches PRIMARY_FORWARDED and not PRIMARY. A padded or
     * spaced value such as "01" or " 4" matches nothing and returns null, as does a null code.
     */
    public static ClaimStatus fromEdi(final String ediCode) {
        for (var v : values()) {
            if (v.ediValue != null) {
                if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                    return v;
                }
            }
        }
        return null;
    }

    ClaimStatus(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }

    // converters between the enum and its stored name
    @ReadingConverter
    public static class FromBson implements Converter<String, ClaimStatus> {

        @Override
        public ClaimStatus convert(@NotNull final String s) {
            // Looks up by constant name ignoring case, so "denied" gives DENIED. An EDI code like
            // "4" or an unknown name returns null.
            return EnumUtils.getEnumIgnoreCase(ClaimStatus.class, s);
        }
    }

    @WritingConverter
    public static class ToBson implements Converter<ClaimStatus, String> {

        @Override
        public String convert(final ClaimStatus enm) {
            // Stores the name, for example NOT_OUR_CLAIM rather than "23", which keeps it readable
            // by FromBson.
            return enm.name();
        }
    }
}
