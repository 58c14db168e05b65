/*
 * Names the procedure modifier code system of 837 claims. Its one constant carries the EDI
 * qualifier, a short description and a spelled-out one, and reports itself as a medical code.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Modifier types used  in 837 claims */
public enum ModifierType implements EdiQualifier {
	HCPCS_MODIFIER("HC", "HCPCS Modifier", "Health Care Financing Administration Common Procedural Coding System");
	
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger( ModifierType.class );
	
	/**
	 * Case-insensitive match on the qualifier, so "hc" returns HCPCS_MODIFIER, and null or any
	 * other input returns null.
	 */
	public static ModifierType fromEdi(String s) {
		for (ModifierType modTypeVal : ModifierType.values())
			if (StringUtils.equalsIgnoreCase(s, modTypeVal.ediValue))
				return modTypeVal;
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
	
	/**
	 * Kept apart from the EdiQualifier desc(); holds the expanded name of the coding system.
	 */
	public String longDesc() {
		return this.longDesc;
	}
	
	private final String ediValue;
	private final String desc;
	private final String longDesc;
	
	ModifierType(final String s, final String desc, final String longDesc) {
		this.ediValue = s;  
		this.desc = desc;
		this.longDesc = longDesc;
	}

}
