/*
 * Lists the payment methods, each with its EDI code and a description. fromEdi turns an EDI code
 * into a constant, ignoring case, and returns null when no code matches. The nested converters
 * store a constant in BSON by its name and read it back by name, ignoring case.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

public enum PaymentMethodType implements EdiQualifier {
    ACH("ACH","Automated Clearing House (ACH)"),
    CHECK("CHK","Check"),
    WIRE_TRANSFER("FWT","Wire Transfer"),
    BOP("BOP","Financial Institution Option"),
    NON_PAYMENT("NON","Non-Payment Data");

    private final String ediValue;
    private final String desc;

    public static PaymentMethodType fromEdi(String ediCode) {
        for (final PaymentMethodType v : PaymentMethodType.values()) {
            // Matching ignores case, so both "chk" and "CHK" give CHECK.
            if ((v.ediValue != null) && StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }

        return null;
    }

    @Override
    public String ediValue() {
        return ediValue;
    }

    @Override
    public String desc() {
        return this.desc;
    }

    PaymentMethodType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }

    @ReadingConverter
    public static class FromBson implements Converter<String, PaymentMethodType> {
        @Override
        public PaymentMethodType convert(@NotNull String s) {
            // Reads by constant name, not by EDI code, so "check" gives CHECK while "CHK" gives
            // null.
            return EnumUtils.getEnumIgnoreCase(PaymentMethodType.class, s);
        }
    }

    @WritingConverter
    public static class ToBson implements Converter<PaymentMethodType, String> {
        @Override
        public String convert(PaymentMethodType enm) {
            // Writes the constant name, such as WIRE_TRANSFER, which FromBson reads back.
            return enm.name();
        }
    }
}
