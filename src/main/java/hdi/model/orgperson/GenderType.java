package hdi.model.orgperson;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each gender has a letter EDI code and a numeric NCPDP code; fromEdi accepts either.
 */
public enum GenderType implements EdiQualifier {
	MALE          ("M", "1", "Male"),
	FEMALE        ("F", "2", "Female"),
	UNKNOWN       ("U", "0", "Unknown")	;

	private static final Logger log = LoggerFactory.getLogger(GenderType.class);

	private final String code;
	private final String ncpdpCode;
	private final String desc;
	
    /**
     * This returns only the letter code, never the NCPDP one.
     */
    @Override
    public String ediValue() { return code; }

    //------------------------------------------------------------------------
    /**
     * FACTORY METHOD
     * @param ediCode - M or 1 = Male; F or 2 = Female; U or 0 = Unknown
     * If cannot match return null - do not throw exception
     * @return The object that is associated with the code of ediCode
     */
    public static GenderType fromEdi(String ediCode) {
        for (GenderType v : values()) {
			// Either code matches, ignoring case, so "m" and "1" both give MALE. A null ediCode
			// matches nothing.
			if (StringUtils.equalsAnyIgnoreCase(ediCode, v.code, v.ncpdpCode)) {
                return v;
            }
        }
		// Unmatched input is logged at warn level and returns null rather than throwing.
		log.warn("Unable to convert gender {}", ediCode);
        return null;
    }  
    
    
    //------------------------------------------------------------------------
    // GETTERS
    //------------------------------------------------------------------------
    public String code() { return code; }
	public String ncpdpCode() { return ncpdpCode; }
    @Override
    public String desc() { return desc; }

    // PRIVATE CTOR
    private GenderType(final String code, final String ncpdpCode, final String desc) {
        this.code = code;
		this.ncpdpCode = ncpdpCode;
        this.desc = desc;
    }    
}
