/*
 * Lists adjustment group codes, each pairing its EDI code with a description. fromEdi maps an
 * incoming EDI code to a constant with a case-insensitive scan. The nested Spring Data converters
 * store a constant by its Java name rather than its EDI code, and read it back ignoring case.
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
public enum AdjustmentGroup implements EdiQualifier {

    CONTRACTUAL("CO", "Contractual Obligations"),
    CORRECTION("CR", "Correction and Reversals"),
    OTHER("OA", "Other adjustments"),
    PAYOR_INITIATED("PI", "Payor Initiated Reductions"),
    PATIENT_RESPONSIBILITY("PR", "Patient Responsibility");

    private final String ediValue;
    private final String desc;

    /**
     * Returns null for an unknown or null code. For example, "co" yields CONTRACTUAL and "XX"
     * yields null.
     */
    public static AdjustmentGroup fromEdi(final String ediCode) {
        for (var v : values()) {
            if (v.ediValue != null) {
                if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                    return v;
                }
            }
        }
        return null;
    }

    AdjustmentGroup(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }

    // converters between the enum and its stored name
    @ReadingConverter
    public static class FromBson implements Converter<String, AdjustmentGroup> {
        @Override
        public AdjustmentGroup convert(@NotNull final String s) {
            // Matches the constant name, not the EDI code: "contractual" reads back as
            // CONTRACTUAL, while a stored "CO" would give null.
            return EnumUtils.getEnumIgnoreCase(AdjustmentGroup.class, s);
        }
    }

    @WritingConverter
    public static class ToBson implements Converter<AdjustmentGroup, String> {
        @Override
        public String convert(final AdjustmentGroup enm) {
            // Writes the name (PATIENT_RESPONSIBILITY rather than "PR"), which is what FromBson
            // expects when reading it back.
            return enm.name();
        }
    }
}
