/*
 * Maps the EDI codes that name an entity's role to constants that carry a full description, a
 * provider flag and a short label. fromEdi finds a constant by code, ignoring case, and returns
 * null after a debug log when none matches. oneOf tests whether this role is among those given.
 * ediValue and desc fulfil EdiQualifier.
 */
package hdi.model.orgperson;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An enumeration that describes the role of an entity
 */
public enum EntityRole implements EdiQualifier {
    /**
     * Constructor arguments, in order: EDI code, full description, whether the role counts as a
     * provider, and short label.
     */
    PAYEE                     ("PE", "Payee", false, "Payee"),
    INSURED_SUBSCRIBER        ("IL", "Insured Subscriber", false, "Ins. Subs"),
    PAYER                     ("PR", "Payer", false, "Payer"),
    PATIENT                   ("QC", "Patient", false, "Patient"),
    DEPENDENT                 ("03", "Dependent", false, "Dependent"),
    CORRECTED_INSURED         ("74", "Corrected Insured or Patient", false, "Corrected Insured"),

	RECEIVER             ("40", "Receiver", false, "Receiver"),
	SUBMITTER            ("41", "Submitter", false, "Submitter"),
	SUBSCRIBER           ("44", "Subscriber", false, "Subs"),
	/**
	 * Shares the short label "Subs" with SUBSCRIBER, so verShortDesc alone cannot tell these two
	 * roles apart.
	 */
	OTHER_SUBSCRIBER     ("GB", "Other Subscriber", false, "Subs"),

	PAY_TO_PROVIDER           ("87", "Pay to Provider", true, "Pay to Provider"),
	BILLING_PROVIDER          ("85", "Billing Provider", true, "Bill"),
	RENDERING                 ("82", "Rendering Provider", true, "Rend"),
	SUPERVISING               ("DQ", "Supervising Provider", true, "Super"),
	PURCHASE_SERVICE          ("QB", "Purchased Service Provider", true, "Purch. Serv"),
	ORDERING                  ("DK", "Ordering Provider", true, "Ord"),
	REFERRING                 ("DN", "Referring Provider", true, "Ref"),
	PRIMARY_CARE              ("P3", "Primary Care Referring Provider", true, "PCP Ref"),
	SERVICE_FACILITY          ("77", "Service Facility", true, "Fac"),
	SERVICE_PROVIDER          ("SJ", "Service Provider", true, "Svc Provider"),	
	/**
	 * Shares the short label "Fac" with SERVICE_FACILITY.
	 */
	FACILITY                  ("FA", "Facility", true, "Fac"),
	CLINIC                    ("G3", "Clinic", true, "Clinic"),
    /**
     * "QB" is also the code of PURCHASE_SERVICE above. fromEdi returns the first match in
     * declaration order, so looking up "QB" yields PURCHASE_SERVICE, and this constant is reached
     * only by direct reference.
     */
    PURCHASED          		  ("QB", "Purchased Care Provider", true, "Purch. Care"),
	ATTENDING                 ("71", "Attending Provider", true, "Att"),
	OPERATING                 ("72", "Operating Provider", true, "Oper"),
	OTHER_PHYSICIAN           ("73", "Other Physician", true, "Other"),
	OTHER_OPERATING           ("ZZ", "Other Operating Provider", true, "Oth"),
	ASSISTANT_SURGEON         ("DD", "Assistant Surgeon Provider", true, "Surg"),
	PICKUP_ADDRESS            ("PW", "Pickup Address", true, "Pickup Addr"),
	DROP_OFF_LOCATION         ("45", "Drop-off Location", true, "Drop-off"),
	ADMITTING_PHYSICIAN       ("D0", "Admitting Physician", true, "Admitting"),
	/**
	 * Shares the short label "Admitting" with ADMITTING_PHYSICIAN, though the codes differ.
	 */
	ADMITTING_SERVICES        ("AAJ", "Admitting Services", true, "Admitting"),
		

	CROSSOVER_CARRIER   ("TT", "Crossover Carrier", false, "Crossover"),
	PROVIDER            ("1P", "Provider", true, "Provider"),
	UTILIZATION_MANAGEMENT_ORGANIZATION ("X3", "Utilization Management Organization", false, "Utilization Management Organization"),
	EMPLOYEE_NAME                       ("EY", "Employee Name", false, "Employee Name"),
	
	CLEARINGHOUSE	    ("AY", "Clearinghouse", false, "Clearinghouse"),
	PATIENT_FACILITY    ("P0", "Patient Facility", true, "Patient Facility"),   // We treat this as a provider as well
	
	PREPARER		    ("P1", "Preparer", false, "Preparer"),
	PRIMARY_INSURED	    ("P2", "Primary Insured", false, "Primary Insured"),
	PRIOR_INSURANCE_CARRIER ("P4", "Prior Insurance Carrier", false, "Prior Insurance Carrier"),
	PRIOR_INCORRECT_INSURED ("70", "Prior Incorrect Insured", false, "Prior Incorrect Insured"),
	EDUCATIONAL_INSTITUION  ("M8", "Educational Institution", false, "Educational Institution"),
	PLAN_SPONSOR            ("P5", "Plan Sponsor", false, "Plan Sponsor"),
	INSURER                 ("IN", "Insurer", false, "Insurer"),
	IN_PATIENT_PHARMACY     ("IQ", "In-patient Pharmacy", true, "In-patient Pharmacy"),
	SELF_INSURED			("IR", "Self Insured", true, "Self Insured"),
	SHIP_TO				    ("ST", "Ship To", false, "Ship To"),
	;
	

	private static final Logger log = LoggerFactory.getLogger(EntityRole.class);
	
	private final String ediValue;
	private final String desc;
    /**
     * Set per constant in the table above, not derived from the code. For example,
     * PATIENT_FACILITY and SELF_INSURED are marked true, while PAYER and INSURER are marked false.
     */
    private final boolean isProvider; 
    private final String verShortDesc;

    /**
     * Scans values() in declaration order and compares codes ignoring case, so "qc" yields
     * PATIENT. A null code matches nothing, because equalsIgnoreCase is false for null against a
     * non-null code, and it returns null.
     */
    public static EntityRole fromEdi(String ediCode) {
        for (EntityRole v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }
		log.debug("Unknown Entity Role type; EDI code: {}", ediCode);
        return null;
    }
    
    /**
     * Compares by identity. An empty argument list returns false, and null entries never match.
     */
    public boolean oneOf(EntityRole... roles) {
        for(EntityRole role: roles) {
            if(role == this) return true;
        }
        return false;
    }
    
    //------------------------------------------------------------------
    // EdiQualifier interface methods
    //------------------------------------------------------------------
    @Override
    public String ediValue() { return ediValue; }
    @Override    
    public String desc() { return desc; }
    
    

    // GETTERS
    public boolean isProvider() { return isProvider; }
    /**
     * Abbreviated label, which can be the same for more than one role.
     */
    public String verShortDesc() { return verShortDesc; }

    // PRIVATE CTOR
    private EntityRole(final String ediValue, final String desc, final boolean isProvider, final String verShortDesc) {
        this.ediValue = ediValue;
        this.desc = desc;
        this.isProvider = isProvider;
        this.verShortDesc = verShortDesc;
    }
}
