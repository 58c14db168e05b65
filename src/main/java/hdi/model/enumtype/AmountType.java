package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/** currency amount types
 */
public enum AmountType implements EdiQualifier {
   
	/**
	 * Qualifiers differ in length, and matching is whole-string, so "D8" resolves to
	 * DISCOUNT_AMOUNT, never PAYER_PAID.
	 */
	PATIENT_PAID("F5", "Patient Amount Paid"),
	PATIENT_RESP("F3","Patient Responsibility - Estimated"),
	OWED("EAF", "Amount Owed"),
	NON_COVERED("A8", "Non covered Charges - Actual"),
	PAYER_PAID("D", "Payor Amount Paid"),
	COVERAGE_AMOUNT("AU", "Coverage Amount"),
	DISCOUNT_AMOUNT("D8", "Discount Amount"),
	ALLOWED_ACTUAL("B6", "Allowed - Actual"),
	DEDUCTION("KH", "Deduction Amount"),
	SERVICE_TAX("GT", "Goods and Services Tax"),
	TAX("T", "Tax"),
	POSTAGE("F4", "Postage Claimed"),
	MISC_TAX("N8", "Miscellaneous Taxes"),
	PAID("YW", "Paid"),
	PAID_FOR_THIS_FACILITY("YX", "Paid for This Facility"),
	RETURNED("YY", "Returned"),
	INTEREST("I", "Interest");

	/** Finds the enum by the edi value string, if it is found.
	 * @param ediCode the qualifier
	 * @return the the code type, if found, else null
	 */
	public static AmountType fromEdi(String ediCode) {
		// The null guard keeps a null ediCode from matching any entry that has a null value.
		// Unknown codes give null.
		for(AmountType v: values())
			if ( v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode,v.ediValue) )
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
	
	AmountType(final String ediValue, final String desc) {
		this.ediValue = ediValue;  
		this.desc = desc;
	}
}
