/*
 * Lists the depository financial institution ID qualifiers, each with its EDI code and
 * description. fromEdi maps a code back to its constant.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
public enum DfiQualifier implements EdiQualifier {

    ABA("01", "ABA transit routing number incl. check digits"),
    CANADIAN("04", "Canadian bank branch and institution number");

    private final String ediValue;
    private final String desc;

    /**
     * Codes keep their leading zero, so "01" matches ABA but "1" returns null, as do null and
     * unknown codes.
     */
    public static DfiQualifier fromEdi(final String ediCode) {
        for (var v : values()) {
            if (v.ediValue != null) {
                if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                    return v;
                }
            }
        }
        return null;
    }

    DfiQualifier(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
