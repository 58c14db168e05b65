/*
 * Maps the diagnosis qualifiers of 837 claims to named diagnosis kinds, each with a description
 * and flagged as a medical code. fromEdi scans the constants in declaration order and returns the
 * first whose qualifier matches, ignoring case.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Diagnosis codes used  in 837 claims */
public enum DiagType implements EdiQualifier {
	ICD_10_PRINCIPAL("ABK", "Principal Diagnosis"),
	ICD_10("ABF", "ICD-10-CM Diagnosis"),
	ICD_10_ADMITTING("ABJ", "Admitting Diagnosis"),
	ICD_10_REASON_FOR_VISIT("APR", "Reason for Visit Diagnosis"),
	ICD_10_EXTERNAL_CAUSE_OF_INJURY("ABN", "External Cause of Injury Diagnosis");
	
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger( DiagType.class );
	
	/**
	 * No constant has a null qualifier and StringUtils.equalsIgnoreCase matches null only to null,
	 * so null or unknown input returns null; for example "abk" yields ICD_10_PRINCIPAL.
	 */
	public static DiagType fromEdi(String s) {
		for (DiagType diagTypeVal : DiagType.values())
			if (StringUtils.equalsIgnoreCase(s, diagTypeVal.ediValue))
				return diagTypeVal;
		return null;
	}
	
	@Override
	public boolean isMedicalCode() {
		return true;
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
	
	DiagType(final String s, final String desc) {
		this.ediValue = s;  
		this.desc = desc;
	}

}
