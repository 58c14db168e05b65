package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/** unit or basis for measurement codes (SV103, SV204, PAT07) */
public enum UnitType implements EdiQualifier {

	UNIT("UN", "Unit"),
	MINUTES("MJ", "Minutes"),
	DAYS("DA", "Days"),
	INTERNATIONAL_UNIT("F2", "International Unit"),
	GRAM("GR", "Gram"),
	MILLIGRAM("ME", "Milligram"),
	MILLILITER("ML", "Milliliter"),
	POUNDS("01", "Actual Pounds");

	/**
	 * Matching ignores case. A null or unknown code returns null.
	 */
	public static UnitType fromEdi(String ediCode) {
		for (UnitType v : values())
			if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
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

	UnitType(final String ediValue, final String desc) {
		this.ediValue = ediValue;
		this.desc = desc;
	}
}
