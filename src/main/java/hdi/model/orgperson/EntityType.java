package hdi.model.orgperson;

import hdi.edi.qualifier.EdiQualifier;

/**
 * <pre>
 * ANSI Details
 * /NM1
 * /NM102 = 2 For Organizations
 *        = 1 For Persons
 *   
 * </pre>
 */
public enum EntityType implements EdiQualifier {
    /**
     * NM102 values: "2" for organizations, "1" for persons.
     */
    BUSINESS("2", "Business"),
    INDIVIDUAL("1", "Individual");
    
    private final String code;
    private final String desc;

    /**
     * Same value as code().
     */
    @Override
    public String ediValue() { return code; }
 
    //------------------------------------------------------------------------
    /**
     * FACTORY METHOD
     * @param ediCode If null or if doesn't match a value from values() then 
     * null is returned
     * @return The object that is associated with the code of ediCode
     */
    public static EntityType fromEdi(String ediCode) {
        for (EntityType v : values()) {
            // The match is exact and nothing is logged. A null or unmatched code returns null, as
            // the Javadoc says.
            if (v.code.equals(ediCode)) return v;
        }
        return null;
    }  
    
 
    //------------------------------------------------------------------------
    // GETTERS
    //------------------------------------------------------------------------
    public String code() { return code; }
    @Override
    public String desc() { return desc; }

    // PRIVATE CTOR
    private EntityType(final String code, final String desc) {
        this.code = code;
        this.desc = desc;
    }    
}
