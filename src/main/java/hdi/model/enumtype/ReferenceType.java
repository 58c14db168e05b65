/*
 * Names the qualifiers that say what kind of identifier a REF or PRV segment carries, and ties
 * each one to its code and label through the EdiQualifier methods. fromEdi turns a raw qualifier
 * into a constant, and ediValue() and desc() give the code and label back. isMedicalCode() picks
 * out the one qualifier whose value is itself a code to look up. Several of these qualifiers are
 * the same ones that ServiceLine maps into its own fields, such as prior authorization, referral
 * number and line item control number.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/** reference identification qualifiers (REF01, PRV02) used in 837 claims and 835 payments */
public enum ReferenceType implements EdiQualifier {

	EIN("EI", "Employer's Identification Number"),
	SSN("SY", "Social Security Number"),
	TAX_ID("TJ", "Federal Taxpayer's Identification Number"),
	PROVIDER_TAXONOMY("PXC", "Health Care Provider Taxonomy Code"),
	STATE_LICENSE("0B", "State License Number"),
	UPIN("1G", "Provider UPIN Number"),
	COMMERCIAL_NUMBER("G2", "Provider Commercial Number"),
	LOCATION_NUMBER("LU", "Location Number"),
	/**
	 * Matching ignores case, so "hpi" as well as "HPI" returns NPI.
	 */
	NPI("HPI", "Centers for Medicare and Medicaid Services National Provider Identifier"),
	PAYEE_ID("PQ", "Payee Identification"),
	PAYER_ID("2U", "Payer Identification Number"),
	CLAIM_OFFICE_NUMBER("FY", "Claim Office Number"),
	NAIC_CODE("NF", "National Association of Insurance Commissioners (NAIC) Code"),
	MEMBER_ID("1W", "Member Identification Number"),
	/**
	 * Group numbers come under two qualifiers, 1L and 6P, which map to separate constants, so code
	 * that looks for a group number must test both.
	 */
	GROUP_NUMBER("1L", "Group or Policy Number"),
	GROUP_NUMBER_6P("6P", "Group Number"),
	INSURANCE_POLICY_NUMBER("IG", "Insurance Policy Number"),
	CLIENT_NUMBER("23", "Client Number"),
	EMPLOYEE_ID("28", "Employee Identification Number"),
	CLASS_OF_CONTRACT("CE", "Class of Contract Code"),
	MEDICAL_RECORD_NUMBER("EA", "Medical Record Identification Number"),
	PRIOR_AUTHORIZATION("G1", "Prior Authorization Number"),
	REFERRAL_NUMBER("9F", "Referral Number"),
	ORIGINAL_REFERENCE_NUMBER("F8", "Original Reference Number"),
	CLAIM_NUMBER("D9", "Claim Number"),
	LINE_ITEM_CONTROL_NUMBER("6R", "Provider Control Number"),
	REPRICED_CLAIM_NUMBER("9A", "Repriced Claim Reference Number"),
	ADJUSTED_REPRICED_CLAIM_NUMBER("9C", "Adjusted Repriced Claim Reference Number"),
	REPRICED_LINE_ITEM_NUMBER("9B", "Repriced Line Item Reference Number"),
	ADJUSTED_REPRICED_LINE_ITEM_NUMBER("9D", "Adjusted Repriced Line Item Reference Number"),
	PEER_REVIEW_AUTHORIZATION("G4", "Peer Review Organization (PRO) Approval Number"),
	PROJECT_CODE("P4", "Project Code"),
	CLIA_NUMBER("X4", "Clinical Laboratory Improvement Amendment Number"),
	AUTHORIZATION_NUMBER("BB", "Authorization Number"),
	POLICY_FORM_ID("0K", "Policy Form Identifying Number"),
	AMBULATORY_PAYMENT_CLASSIFICATION("APC", "Ambulatory Payment Classification"),
	RECEIVER_ID("EV", "Receiver Identification Number"),
	SPECIAL_PAYMENT_REFERENCE("4N", "Special Payment Reference Number"),
	APG_NUMBER("1S", "Ambulatory Patient Group (APG) Number"),
	PREDETERMINATION_NUMBER("G3", "Predetermination of Benefits Identification Number"),
	RATE_CODE("RB", "Rate Code Number"),
	ATTACHMENT_CODE("E9", "Attachment Code"),
	BLUE_CROSS_PROVIDER_NUMBER("1A", "Blue Cross Provider Number"),
	BLUE_SHIELD_PROVIDER_NUMBER("1B", "Blue Shield Provider Number"),
	MEDICARE_PROVIDER_NUMBER("1C", "Medicare Provider Number"),
	MEDICAID_PROVIDER_NUMBER("1D", "Medicaid Provider Number"),
	CHAMPUS_ID("1H", "CHAMPUS Identification Number"),
	FACILITY_ID("1J", "Facility ID Number"),
	NCPDP_NUMBER("D3", "National Council for Prescription Drug Programs Pharmacy Number");

	/**
	 * Matching ignores case. A null or unknown qualifier returns null.
	 */
	public static ReferenceType fromEdi(String ediCode) {
		// A linear scan in declaration order. Every qualifier listed is distinct, so the first
		// match is also the only one.
		for (ReferenceType v : values())
			if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
				return v;
		return null;
	}

	/**
	 * Only the taxonomy qualifier marks a medical code, so CodeEntityCollector makes a code entity
	 * from a PRV taxonomy code but not from the identifiers of REF segments.
	 */
	@Override
	public boolean isMedicalCode() {
		// An identity comparison is enough here because each enum constant is a single instance.
		return this == PROVIDER_TAXONOMY;
	}

	/** {@inheritDoc} */
	@Override
	public String ediValue() {
		// Returns the qualifier as declared, in upper case, for writing into REF01 or PRV02.
		return this.ediValue;
	}

	/** {@inheritDoc} */
	@Override
	public String desc() {
		return this.desc;
	}

	/**
	 * The qualifier text that fromEdi compares against, fixed when the constant is built.
	 */
	private final String ediValue;
	private final String desc;

	/**
	 * The enum constructor runs once for each constant when the class loads.
	 */
	ReferenceType(final String ediValue, final String desc) {
		this.ediValue = ediValue;
		this.desc = desc;
	}
}
