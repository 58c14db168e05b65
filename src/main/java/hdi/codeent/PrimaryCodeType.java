package hdi.codeent;

/**
 * The types of codes that are processed during EDI/code lookup
 */
public enum PrimaryCodeType  {
	/**
	 * Order fixes each ordinal; append new types at the end if ordinals are relied on.
	 */
	PROCEDURE,
	// HCPCS/CPT Modifiers
	MODIFIER,
	// ICD
	DIAGNOSIS,
	DRG, // Diagnosis Related Group

	// The UB04 namespace (for Institutional)
	UB04_REVENUE_CODE,
	UB04_TYPE_OF_BILL,
	UB04_OCCURRENCE_CODE,
	UB04_OCCURRENCE_SPAN_CODE,
	UB04_VALUE_CODE,
	UB04_CONDITION_CODE,

	UB_CODE,

	FREQUENCY_CODE,
	FACILITY_TYPE,

	PROVIDER_TAXONOMY,
	RBCS_TAXONOMY,

	DRUG,

	CARC_RARC, // Claim adjustment or remittance advice reason codes
}
