/*
 * Pairs the claim adjustment reason and remark categories with an EDI qualifier and a description,
 * read through the EdiQualifier accessors.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** CARC/RARC types  */
public enum CarcRarcType implements EdiQualifier {
	/**
	 * CARC has a null qualifier, so ediValue() returns null for it and never a string.
	 */
	CARC(null, "Adjustment Reason Code"),
	RARC("HE", "Remark Code");
	
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger( CarcRarcType.class );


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
	
	CarcRarcType(final String ediValue, final String desc) {
		this.ediValue = ediValue;  
		this.desc = desc;
	}
}
