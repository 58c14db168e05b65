package hdi.model.claim.ambulance;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/** Codes for Patient Conditions */
public enum AmbulanceConditionCode implements EdiQualifier {
	
	/**
	 * Codes are two-digit strings with the leading zero kept. fromEdi compares whole strings, so
	 * "1" does not match "01".
	 */
	HOSPITAL("01","Patient was admitted to a hospital"),							
	STRETCHER("04","Patient was moved by stretcher"),									
	UNCONSCIOUS("05","Patient was unconscious or in shock"),							
	EMERGENCY("06","Patient was transported in an emergency situation"),							
	RESTRAINED("07","Patient had to be physically restrained"),							
	HEMORR("08","Patient had visible hemorrhaging"),							
	MEDICALLY_NECESSARY("09","Ambulance service was medically necessary"),							
	CONFINED_TO_BED("12","Patient is confined to a bed or chair");
	
	/** Finds the enum by the edi value string, if it is found.
	 * @param ediCode the qualifier
	 * @return the the code type, if found, else null
	 */
	public static AmbulanceConditionCode fromEdi(String ediCode) {
		// This is a case-insensitive linear scan in declaration order. A null or unknown code
		// returns null, since every entry has a value.
		for(AmbulanceConditionCode v: values())
			if (StringUtils.equalsIgnoreCase(ediCode,v.ediValue))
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
	
	AmbulanceConditionCode(final String ediValue, final String desc) {
		this.ediValue = ediValue;  
		this.desc = desc;
	}
}
