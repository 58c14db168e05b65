/*
 * Maps the ID qualifiers used for members, providers, payers and transmitters to named kinds, each
 * carrying a full and a short description exposed through the EdiQualifier accessors. fromEdi
 * walks the constants in declaration order and returns the first case-insensitive match.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/**  IDs for providers, payers, etc.  */
public enum IdentificationType implements EdiQualifier {
	MEMBER_ID("MI", "Member Identification Number", "Member ID"),
	STANDARD_HEALTH_ID("II", "Standard Unique Health Identifier", "Standard Unique Health ID"),
	MEDICAID_ID("MR", "Medicaid Identification Number", "Medicaid ID"),
	HEALTH_INS_CLAIM_NUMBER("HN", "Health Insurance Claim (HIC) Number", "HIC Number"),
	NPI("XX", "National Provider Identifier (NPI)", "NPI"),
	SERVICE_PROVIDER("SV", "Service Provider Number", "Service Provider ID"),
	PAYOR_ID("PI", "Payor Identification", "Payor ID"),
	PROVIDER_COMMERCIAL_NUMBER("PC", "Provider Commercial Number", "Commercial Number"),
	CMS_PLAN_ID("XV", "Centers for Medicare and Medicaid Services PlanID", "Plan ID"),
	ETIN("46", "Electronic Transmitter Identification Number (ETIN)", "ETIN"),
	SSN("34", "Social Security Identifier (SSN)", "SSN"),
	/**
	 * Shares the qualifier "II" with STANDARD_HEALTH_ID, which is declared earlier, so
	 * fromEdi("II") always returns STANDARD_HEALTH_ID and never this constant; it is reached only
	 * by direct reference.
	 */
	STANDARD_UNIQUE_HEALTH_IDENTIFIER("II", "Standard Unique Health Identifier", "Health ID"),
	EIN("FI", "Federal Taxpayer's Identification Number", "EIN"),
	ORIGINATING_ID("93", "Code assigned by the organization originating the transaction set", "Originating ID"),
	DESTINATION_ID("94", "Code assigned by the organization that is the ultimate destination of the transaction set", "Destination ID"),
	MUTUALLY_DEFINED("ZZ", "Mutually Defined", "Mutually Defined"),
	INSURED_CHANGED_ID("C", "Insured's Changed ID", "Insured's Changed ID"),
	/**
	 * UNKNOWN has a null qualifier, so ediValue() returns null for it.
	 */
	UNKNOWN(null, "Unknown Identification Type", "Unknown");

	/** Finds the enum by the edi value string, if it is found.
	 * @param qualifier the qualifier
	 * @return the the code type, if found, else null
	 */
	public static IdentificationType fromEdi(String qualifier) {
		// The null check skips UNKNOWN, so an unmatched or null qualifier returns null rather than
		// UNKNOWN; for example "zz" gives MUTUALLY_DEFINED and "QQ" gives null.
		for(IdentificationType v: IdentificationType.values())
			if(v.ediValue != null && StringUtils.equalsIgnoreCase(qualifier, v.ediValue) )
				return v;
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String ediValue() {
		return this.ediValue;
	}
	
	/** {@inheritDoc} */
	@Override
	public String desc() {
		return this.desc;
	}
	
	/** {@inheritDoc} */
	@Override
	public String shortDesc() {
		return this.shortDesc;
	}
	
	private final String ediValue;
	private final String desc;
	private final String shortDesc;
	
	IdentificationType(final String s, final String desc, final String shortDesc) {
		this.ediValue = s;  
		this.desc = desc;
		this.shortDesc = shortDesc;
	}
}
