/*
 * Maps each BPR01 handling code to a constant. Lombok's fluent getters on the two fields supply
 * the ediValue() and desc() methods that the EdiQualifier interface asks for. fromEdi scans the
 * constants to turn a raw code into one of them, ignoring case.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/** BPR01 of the 835: what the transaction carries, payment, remittance information or both */
@Getter
@Accessors(fluent = true)
public enum TransactionHandlingCode implements EdiQualifier {

    PAYMENT_WITH_REMITTANCE("C", "Payment Accompanies Remittance Advice"),
    PAYMENT_ONLY("D", "Make Payment Only"),
    NOTIFICATION_ONLY("H", "Notification Only"),
    REMITTANCE_ONLY("I", "Remittance Information Only"),
    PRENOTIFICATION("P", "Prenotification of Future Transfers"),
    SPLIT_PAYMENT_AND_REMITTANCE("U", "Split Payment and Remittance"),
    HANDLING_PARTY_OPTION("X", "Handling Party's Option to Split Payment and Remittance");

    /**
     * Its generated accessor, ediValue(), is the key that fromEdi matches against.
     */
    private final String ediValue;
    private final String desc;

    /**
     * Matching ignores case. Unknown or null codes return null.
     */
    public static TransactionHandlingCode fromEdi(final String ediCode) {
        // Each code is a single distinct letter, so at most one constant matches.
        for (var v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }
        return null;
    }

    TransactionHandlingCode(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
