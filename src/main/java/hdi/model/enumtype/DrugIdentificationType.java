/*
 * Names the drug-code system of an 837 claim, pairing the EDI qualifier with a second NCPDP code
 * so that either spelling resolves to the same constant, which also reports itself as a medical
 * code.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Drug identification types used  in 837 claims */
public enum DrugIdentificationType implements EdiQualifier {

	NDC("N4", "03", "Drug Info - NDC");
	
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger( DrugIdentificationType.class );
	
	/**
	 * Matches when the input equals either the EDI or the NCPDP value, ignoring case, so both "n4"
	 * and "03" yield NDC, while null or any other string returns null.
	 */
	public static DrugIdentificationType fromEdi(String s) {
		for (DrugIdentificationType idTypeVal : DrugIdentificationType.values())
			if (StringUtils.equalsAnyIgnoreCase(s, idTypeVal.ediValue, idTypeVal.ncpdpValue))
				return idTypeVal;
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
	
	public String ncpdpValue() {
		return this.ncpdpValue;
	}
	
	/** {@inheritDoc} */
	@Override
	public String desc() {
		return this.desc;
	}
	
	private final String ediValue;
	private final String ncpdpValue;
	private final String desc;
	
	DrugIdentificationType(final String s, final String ncpdpVal, final String desc) {
		this.ediValue = s;  
		this.ncpdpValue = ncpdpVal;
		this.desc = desc;
	}

}
