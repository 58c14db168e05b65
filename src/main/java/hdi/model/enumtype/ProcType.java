/*
 * Maps the procedure code qualifiers of 837 claims to named code systems, each with a short
 * description, a longer one and a true isMedicalCode flag. fromEdi returns the first constant in
 * declaration order whose qualifier equals the input ignoring case, so "bbq" gives ICD_10_PCS, or
 * null when none matches.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** procedure types used  in 837 claims */
public enum ProcType implements EdiQualifier {

	HCPCS("HC", "HCPCS Procedure", "Health Care Financing Administration Common Procedural Coding System"),
	/**
	 * HCPCS_PRINCIPAL and HCPCS_ADD have identical descriptions and differ only in qualifier, "BP"
	 * against "BO", which is all that keeps them apart in lookups.
	 */
	HCPCS_PRINCIPAL("BP", "HCPCS Principal Procedure", "Health Care Financing Administration Common Procedural Coding System Principal Procedure"),
	CPT("CPT", "CPT Procedure", "AMA's CPT codes"),
	/**
	 * This long description and others below contain embedded newlines, so the text of longDesc()
	 * spans several lines when printed.
	 */
	ICD_10_PCS_PRINCIPAL("BBR", "ICD-10-PCS Principal Procedure", "International Classification of Diseases Clinical\nModification (ICD-10-PCS) Principal Procedure\nCodes"),
	ICD_10_PCS("BBQ", "ICD-10-PCS Procedure", "International Classification of Diseases Clinical\nModification (ICD-10-PCS) Other Procedure Codes"),
	ER("ER", "Jurisdiction Specific Procedure", "Jurisdiction Specific Procedure and Supply Codes"),
	HIEC("IV", "Home Infusion Product/Service", "Home Infusion EDI Coalition (HIEC) Product/Service Code"),
	/**
	 * ABC_PRINCIPAL and ABC also carry identical descriptions, so only the constant and its
	 * qualifier, "CAH" or "WK", tell them apart.
	 */
	ABC_PRINCIPAL("CAH", "Advanced Billing Concepts Procedure", "Advanced Billing Concepts (ABC) Codes"),
	ABC("WK", "Advanced Billing Concepts Procedure", "Advanced Billing Concepts (ABC) Codes"),
	ICD_9_PCS_PRINCIPAL("BR", "ICD-9-PCS Principal Procedure", "ICD-9-PCS Principal Procedure"),
	ICD_9_PCS("BQ", "ICD-9-PCS Procedure", "ICD-9-PCS Other Procedure"),
	HIPPS("HP", "Skilled Nursing Facility Rate Code", "Health Insurance Prospective Payment System\n(HIPPS) Skilled Nursing Facility Rate Code"),
	ADA("AD", "American Dental Association Code", "American Dental Association Codes"),
	HCPCS_ADD("BO", "HCPCS Principal Procedure", "Health Care Financing Administration Common Procedural Coding System Principal Procedure");
	
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger( ProcType.class );
	
	public static ProcType fromEdi(String s) {
		for (ProcType procTypeVal : ProcType.values())
			if (StringUtils.equalsIgnoreCase(s, procTypeVal.ediValue))
				return procTypeVal;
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
	
	public String longDesc() {
		return this.longDesc;
	}
	
	private final String ediValue;
	private final String desc;
	private final String longDesc;
	
	ProcType(final String s, final String desc, final String longDesc) {
		this.ediValue = s;  
		this.desc = desc;
		this.longDesc = longDesc;
	}

}
