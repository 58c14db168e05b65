/*
 * Maps the provider-type qualifier codes BI, PE and AT to constants with descriptions.
 */
package hdi.model.orgperson;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

public enum ProviderType implements EdiQualifier {
    BILLING("BI", "Billing"),
    PERFORMING("PE", "Performing"),
    ATTENDING("AT", "Attending"),
    ;

    private final String ediValue;
    private final String desc;

    /**
     * Matches ignoring case; returns null for null or unknown codes, so callers must check for
     * null.
     */
    public static ProviderType fromEdi(String ediCode) {
        for (ProviderType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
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
        return desc;
    }

    ProviderType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
