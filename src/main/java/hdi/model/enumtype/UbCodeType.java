package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/** UB (NUBC) code types used in 837I claims and 835 payments */
public enum UbCodeType implements EdiQualifier {

	OCCURRENCE("BH", "Occurrence Codes"),
	OCCURRENCE_SPAN("BI", "Occurrence Span Codes"),
	CONDITION("BG", "Condition Codes"),
	VALUE("BE", "Value Codes"),
	DRG("DR", "Diagnosis Related Group (DRG)"),
	REVENUE_CODE("NU", "Revenue Code"),
	/**
	 * Facility type and frequency codes have no qualifier; CodeEntityCollector finds them by
	 * element name, so their ediValue() is null.
	 */
	FACILITY_TYPE(null, "Facility Type Code"),
	FREQUENCY_CODE(null, "Claim Frequency Type Code");

	/**
	 * Matching ignores case. The null guard keeps a null code from matching the types without a
	 * qualifier, so null and unknown codes return null.
	 */
	public static UbCodeType fromEdi(String ediCode) {
		for (UbCodeType v : values())
			if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
				return v;
		return null;
	}

	@Override
	public boolean isMedicalCode() {
		return true;
	}

	@Override
	public String codeSource() {
		return UB_LONG_DESC;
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

	UbCodeType(final String ediValue, final String desc) {
		this.ediValue = ediValue;
		this.desc = desc;
	}
}
