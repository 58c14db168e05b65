/*
 * Enumerates three X12 transaction set codes, each constant carrying its EDI code and a
 * description that the EdiQualifier accessors return. fromEdi walks values() in declaration order
 * and returns the first match, so each code must stay unique among the constants for the lookup to
 * pick the intended one.
 */
package hdi.edi.qualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * X12 transaction set identifier codes (ST01).
 */
public enum TransactionSetType implements EdiQualifier {
    CLAIM_STATUS_RESPONSE("277", "Health Care Claim Status Notification"),
    CLAIM_PAYMENT("835", "Health Care Claim Payment/Advice"),
    CLAIM("837", "Health Care Claim");

    private final String ediValue;
    private final String desc;

    /**
     * Case-insensitive lookup; an unknown or null code gives null.
     */
    public static TransactionSetType fromEdi(String ediCode) {
        for (TransactionSetType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        return null;
    }

    @Override
    public String ediValue() {
        return ediValue;
    }

    @Override
    public String desc() {
        return desc;
    }

    TransactionSetType(String ediValue, String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
