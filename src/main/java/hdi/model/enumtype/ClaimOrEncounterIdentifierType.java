package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/** Claim or encounter identifier types
 */
public enum ClaimOrEncounterIdentifierType implements EdiQualifier {

	/**
	 * Qualifiers are compared as text ignoring case, so "ch" finds CHARGEABLE.
	 */
	SUBROGATION("31", "Subrogation Demand"),

	CHARGEABLE("CH", "Chargeable"),

	REPORTING("RP", "Reporting"),

	RECEIPT_ACK_ADVICE("TH", "Receipt Acknowledgment Advice"),
	
	DG("DG","");

	/** Finds the enum by the edi value string, if it is found.
	 * @param ediCode the qualifier
	 * @return the code type, if found, else null
	 */
	public static ClaimOrEncounterIdentifierType fromEdi(String ediCode) {
		// The first match in declaration order is returned. A null ediCode returns null because of
		// the null guard.
		for (ClaimOrEncounterIdentifierType v : ClaimOrEncounterIdentifierType.values())
			if (v.ediValue!=null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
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
	
	private final String ediValue;
	private final String desc;
	
	ClaimOrEncounterIdentifierType(final String ediValue, final String desc) {
		this.ediValue = ediValue;  
		this.desc = desc;
	}
}
