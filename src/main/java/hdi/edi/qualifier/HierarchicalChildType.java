/*
 * Enumerates the two hierarchical child codes, each paired with its EDI value and description, and
 * finds a constant from a raw code.
 */
package hdi.edi.qualifier;

import org.apache.commons.lang3.StringUtils;

public enum HierarchicalChildType implements EdiQualifier{
    NO_SUBORDINATES("0","No subordinate segments"),
    CONTAINS_SUBORDINATES("1","Contains subordinate segments")
    ;
    private final String ediValue;
    private final String desc;
    /**
     * Linear scan ignoring case. An unknown or null code returns null, which enumFromEdiCode turns
     * into a generic qualifier.
     */
    public static HierarchicalChildType fromEdi(String ediCode){
        for(HierarchicalChildType v: HierarchicalChildType.values()){
            if(StringUtils.equalsIgnoreCase(ediCode, v.ediValue())){
                return v;
            }
        }
        return null;
    }
    @Override
    public String ediValue() {
        return this.ediValue;
    }
    @Override
    public String desc() {
        return this.desc;
    }
    private HierarchicalChildType(final String ediValue, final String desc){
        this.ediValue=ediValue;
        this.desc=desc;
    }

}
