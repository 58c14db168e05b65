package hdi.model.orgperson;

/**
 * <pre>
 * /NM1/...
 * /PER
 *   TE = PHONE
 *   EX = Extension
 *   EM = Email
 *   FX = Fax
 *   UR = URL
 * </pre>
 */
public enum ContactType {
    PHONE    ("TE", "Telephone"),
    EXTENSION("EX", "Extension"),
    EMAIL    ("EM", "Email"),
    FAX      ("FX", "Fax"),
    URL      ("UR", "URL"),
    /**
     * ContactInfo assigns this to numbers with no recognised qualifier. fromEdi("XX") also returns
     * it.
     */
    UNKNOWN  ("XX", "Contact");
    
    private final String code;
    private final String desc;
    
    
    // EDI code of this contact type
    public String ediValue() { return code; }

    //------------------------------------------------------------------------
    /**
     * FACTORY METHOD
     * @param ediCode If null or if doesn't match a value from values() then 
     * null is returned
     * @return The object that is associated with the code of ediCode
     */
    public static ContactType fromEdi(String ediCode) {
        for (ContactType v : values()) {
            // The match is exact and case-sensitive, so "te" gives null. A null ediCode matches
            // nothing and returns null.
            if (v.code.equals(ediCode)) return v;
        }
        return null;
    }  
    
 
    //------------------------------------------------------------------------
    // GETTERS
    //------------------------------------------------------------------------
    public String code() { return code; }
    public String desc() { return desc; }

    // PRIVATE CTOR
    private ContactType(final String code, final String desc) {
        this.code = code;
        this.desc = desc;
    }    
}
