/*
 * Maps each two-character place-of-service code to a constant with a readable label, so that a raw
 * element value can be read through the EdiQualifier methods. The code string is the only key:
 * fromEdi turns raw element text into a constant, and ServiceLine.placeOfServiceType() calls it on
 * demand with the code it stores. A code not listed here, such as one in a gap of the numbering,
 * stays in the line's raw field but yields a null type.
 */
package hdi.model;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/** CMS place of service codes (CLM05-1 of the 837P and 837D, SV105) */
public enum PlaceOfServiceType implements EdiQualifier {

	/**
	 * Codes keep their leading zero, and fromEdi compares whole strings, so "01" finds this
	 * constant but "1" does not.
	 */
	PHARMACY("01", "Pharmacy"),
	TELEHEALTH_OTHER("02", "Telehealth Provided Other than in Patient's Home"),
	SCHOOL("03", "School"),
	HOMELESS_SHELTER("04", "Homeless Shelter"),
	IHS_FREE_STANDING("05", "Indian Health Service Free-standing Facility"),
	IHS_PROVIDER_BASED("06", "Indian Health Service Provider-based Facility"),
	TRIBAL_FREE_STANDING("07", "Tribal 638 Free-standing Facility"),
	TRIBAL_PROVIDER_BASED("08", "Tribal 638 Provider-based Facility"),
	PRISON("09", "Prison/Correctional Facility"),
	TELEHEALTH_HOME("10", "Telehealth Provided in Patient's Home"),
	OFFICE("11", "Office"),
	HOME("12", "Home"),
	ASSISTED_LIVING("13", "Assisted Living Facility"),
	GROUP_HOME("14", "Group Home"),
	MOBILE_UNIT("15", "Mobile Unit"),
	TEMPORARY_LODGING("16", "Temporary Lodging"),
	WALK_IN_RETAIL_CLINIC("17", "Walk-in Retail Health Clinic"),
	PLACE_OF_EMPLOYMENT("18", "Place of Employment-Worksite"),
	OFF_CAMPUS_OUTPATIENT_HOSPITAL("19", "Off Campus-Outpatient Hospital"),
	URGENT_CARE("20", "Urgent Care Facility"),
	INPATIENT_HOSPITAL("21", "Inpatient Hospital"),
	ON_CAMPUS_OUTPATIENT_HOSPITAL("22", "On Campus-Outpatient Hospital"),
	EMERGENCY_ROOM("23", "Emergency Room - Hospital"),
	AMBULATORY_SURGICAL_CENTER("24", "Ambulatory Surgical Center"),
	BIRTHING_CENTER("25", "Birthing Center"),
	MILITARY_TREATMENT_FACILITY("26", "Military Treatment Facility"),
	OUTREACH_SITE("27", "Outreach Site/Street"),
	/**
	 * The numbering jumps from 27 to 31 here, and other gaps follow; codes that fall in a gap
	 * return null from fromEdi.
	 */
	SKILLED_NURSING_FACILITY("31", "Skilled Nursing Facility"),
	NURSING_FACILITY("32", "Nursing Facility"),
	CUSTODIAL_CARE_FACILITY("33", "Custodial Care Facility"),
	HOSPICE("34", "Hospice"),
	AMBULANCE_LAND("41", "Ambulance - Land"),
	AMBULANCE_AIR_OR_WATER("42", "Ambulance - Air or Water"),
	INDEPENDENT_CLINIC("49", "Independent Clinic"),
	FEDERALLY_QUALIFIED_HEALTH_CENTER("50", "Federally Qualified Health Center"),
	INPATIENT_PSYCHIATRIC_FACILITY("51", "Inpatient Psychiatric Facility"),
	PSYCHIATRIC_PARTIAL_HOSPITALIZATION("52", "Psychiatric Facility-Partial Hospitalization"),
	COMMUNITY_MENTAL_HEALTH_CENTER("53", "Community Mental Health Center"),
	INTERMEDIATE_CARE_FACILITY("54", "Intermediate Care Facility/Individuals with Intellectual Disabilities"),
	RESIDENTIAL_SUBSTANCE_ABUSE_TREATMENT("55", "Residential Substance Abuse Treatment Facility"),
	PSYCHIATRIC_RESIDENTIAL_TREATMENT("56", "Psychiatric Residential Treatment Center"),
	NON_RESIDENTIAL_SUBSTANCE_ABUSE_TREATMENT("57", "Non-residential Substance Abuse Treatment Facility"),
	NON_RESIDENTIAL_OPIOID_TREATMENT("58", "Non-residential Opioid Treatment Facility"),
	MASS_IMMUNIZATION_CENTER("60", "Mass Immunization Center"),
	INPATIENT_REHABILITATION_FACILITY("61", "Comprehensive Inpatient Rehabilitation Facility"),
	OUTPATIENT_REHABILITATION_FACILITY("62", "Comprehensive Outpatient Rehabilitation Facility"),
	END_STAGE_RENAL_DISEASE_FACILITY("65", "End-Stage Renal Disease Treatment Facility"),
	PUBLIC_HEALTH_CLINIC("71", "Public Health Clinic"),
	RURAL_HEALTH_CLINIC("72", "Rural Health Clinic"),
	INDEPENDENT_LABORATORY("81", "Independent Laboratory"),
	OTHER("99", "Other Place of Service");

	/**
	 * Matching ignores case. A null or unknown code returns null.
	 */
	public static PlaceOfServiceType fromEdi(String ediCode) {
		// A linear scan over all constants. Every code listed is distinct, so at most one can
		// match, and the order of the constants does not change the result.
		for (PlaceOfServiceType v : values())
			if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
				return v;
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String ediValue() {
		// Returns the code exactly as declared, with its leading zero, ready to be written back
		// into an EDI element.
		return this.ediValue;
	}

	/** {@inheritDoc} */
	@Override
	public String desc() {
		return this.desc;
	}

	/**
	 * Set once by the constructor and returned by ediValue(); it is the only value fromEdi
	 * compares against.
	 */
	private final String ediValue;
	/**
	 * The human-readable label returned by desc(); it plays no part in lookup.
	 */
	private final String desc;

	PlaceOfServiceType(final String ediValue, final String desc) {
		this.ediValue = ediValue;
		this.desc = desc;
	}
}
