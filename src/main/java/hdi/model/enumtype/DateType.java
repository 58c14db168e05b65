package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/** date types used in 837 claims */
public enum DateType implements EdiQualifier {

	SERVICE("472", "Service"),
	STATEMENT("434", "Statement"),
	ADMISSION("435", "Admission"),
	/**
	 * "096" and "050" keep their leading zero. A numeric parse would drop it and break the match
	 * in fromEdi.
	 */
	DISCHARGE("096", "Discharge"),
	RECEIVED("050", "Received"),
	ACUTE_MANIFESTATION("453", "Acute Manifestation"),
	INITIAL_TREATMENT("454", "Initial Treatment"),
	LAST_X_RAY("455", "Last X-Ray"),
	SERVICE_PERIOD_START("150", "Service Period Start"),
	SERVICE_PERIOD_END("151", "Service Period End"),
	ONSET_OF_CURRENT_ILLNESS("431", "Onset of Current Symptoms Date"),
	LAST_SEEN("304", "Last Seen Date"),
	ACCIDENT("439", "Accident Date"),
	LAST_MENSTRUAL_PERIOD("484", "Last Menstrual Period Date"),
	PRESCRIPTION("471", "Prescription Date"),
	DISABILITY_FROM_TO("314", "Disability Period Start-End"),
	DISABILITY_FROM("360", "Disability Period Start"),
	DISABILITY_TO("361", "Disability Period End");
	
	/** Finds the enum by the edi value string, if it is found.
	 * @param dateType the qualifier
	 * @return the the code type, if found, else null
	 */
	public static DateType fromEdi(String dateType) {
		// Matching ignores case. A null or unknown qualifier returns null.
		for(DateType v: DateType.values())
			if(StringUtils.equalsIgnoreCase(dateType, v.ediValue))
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
	
	DateType(final String s, final String desc) {
		this.ediValue = s;  
		this.desc = desc;
	}
}
