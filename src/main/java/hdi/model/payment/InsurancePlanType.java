/*
 * Lists insurance plan type codes with their descriptions, mixing numeric codes such as "12" with
 * letter codes such as "MB". fromEdi resolves an incoming EDI code to a constant by a
 * case-insensitive scan over all values. The nested Spring Data converters write a constant as its
 * enum name and read it back from that name, ignoring case. Persisted values therefore differ from
 * the EDI codes.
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
public enum InsurancePlanType implements EdiQualifier {

    OTHER_NON_FEDERAL("11", "Other Non-Federal Programs"),
    BCBS("BL", "Blue Cross/Blue Shield"),
    COMMERCIAL("CI", "Commercial Insurance Co."),
    PPO("12", "Preferred Provider Organization (PPO)"),
    POS("13", "Point of Service (POS)"),
    EPO("14", "Exclusive Provider Organization (EPO)"),
    INDEMNITY_INSURANCE("15", "Indemnity Insurance"),
    HMO_MEDICARE("16", "Health Maintenance Organization (HMO) Medicare Risk"),
    HMO("HM", "Health Maintenance Organization (HMO)"),
    MEDICARE_A("MA", "Medicare Plan A"),
    MEDICARE_B("MB", "Medicare Plan B"),
    MEDICAID("MC", "Medicaid"),
    MUTUALLY_DEFINED("ZZ", "Mutually Defined");

    private final String ediValue;

    private final String desc;

    /**
     * Letter codes match in any case, so "bl" gives BCBS and "hm" gives HMO. Numeric codes must
     * match exactly, so "12" gives PPO. Null or unknown input returns null.
     */
    public static InsurancePlanType fromEdi(final String ediCode) {
        for (var v : values()) {
            if (v.ediValue != null) {
                if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                    return v;
                }
            }
        }
        return null;
    }

    InsurancePlanType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }

    @ReadingConverter
    public static class FromBson implements Converter<String, InsurancePlanType> {

        @Override
        public InsurancePlanType convert(@NotNull final String s) {
            // Resolves by constant name, so "medicare_a" gives MEDICARE_A, while the EDI code "MA"
            // or any unknown name yields null.
            return EnumUtils.getEnumIgnoreCase(InsurancePlanType.class, s);
        }
    }

    @WritingConverter
    public static class ToBson implements Converter<InsurancePlanType, String> {
        @Override
        public String convert(final InsurancePlanType enm) {
            // Persists the constant name, for example MUTUALLY_DEFINED rather than "ZZ", matching
            // the name-based lookup in FromBson.
            return enm.name();
        }
    }
}
