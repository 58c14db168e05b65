package hdi.codeedit;

/**
 * The kind of claim a code edit table applies to; the tables come per kind, so the claim type is
 * set on each row read.
 */
public enum EditsClaimType {
    /**
     * Professional claims (practitioner services).
     */
    PROFESSIONAL,
    /**
     * Institutional claims (outpatient hospital services).
     */
    INSTITUTIONAL,
    /**
     * Durable medical equipment supplier claims.
     */
    DME
}
