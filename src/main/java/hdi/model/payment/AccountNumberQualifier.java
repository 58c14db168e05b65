/*
 * Lists the EDI account number qualifier codes, each with a description; only demand deposit is
 * defined. fromEdi turns an incoming code back into its constant.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
public enum AccountNumberQualifier implements EdiQualifier {

    DEMAND_DEPOSIT("DA", "Demand deposit");

    private final String ediValue;
    private final String desc;

    /**
     * Looks up the enum value by its EDI code, ignoring case.
     *
     * @return null if no match found
     */
    public static AccountNumberQualifier fromEdi(final String ediCode) {
        // A null ediCode returns null, because equalsIgnoreCase treats null as equal only to null
        // and every constant here has a non-null code.
        for (var v : values()) {
            if (v.ediValue != null) {
                if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                    return v;
                }
            }
        }
        return null;
    }

    AccountNumberQualifier(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
