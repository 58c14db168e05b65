package hdi.edi.legacyparser;

import static org.apache.commons.lang3.StringUtils.contains;
import static org.apache.commons.lang3.StringUtils.startsWith;

/**
 * The kind of a transaction, from its ST segment: ST01 is the transaction set id (837, 835) and
 * ST03 the implementation guide (005010X222A1 for professional claims, X223 institutional, X224
 * dental).
 */
public enum TransactionType {
    PROF("837P", "Professional claim"),
    INST("837I", "Institutional claim"),
    DENTAL("837D", "Dental claim"),
    PAYMENT("835", "Payment"),
    UNKNOWN("", "Unknown");

    private final String ediCode;
    private final String description;

    TransactionType(String ediCode, String description) {
        this.ediCode = ediCode;
        this.description = description;
    }

    public String ediCode() {
        return ediCode;
    }

    public String description() {
        return description;
    }

    public static TransactionType fromST(EdiSegment stSeg) {
        return fromStElements(stSeg.getRawElt(1), stSeg.getRawElt(3));
    }

    /**
     * An 837 without a known guide in ST03 is taken as professional.
     */
    public static TransactionType fromStElements(String transactionSetId, String implementationConventionReference) {
        if (startsWith(transactionSetId, "835")) {
            return PAYMENT;
        }
        if (startsWith(transactionSetId, "837")) {
            if (contains(implementationConventionReference, "X223")) {
                return INST;
            } else if (contains(implementationConventionReference, "X224")) {
                return DENTAL;
            }
            return PROF;
        }
        return UNKNOWN;
    }
}
