/*
 * Enumerates three hierarchical level codes with their EDI values and descriptions, and looks a
 * constant up by its raw code.
 */
package hdi.edi.qualifier;

import org.apache.commons.lang3.StringUtils;

public enum HierarchicalLevelType implements EdiQualifier{
    SUBSCRIBER_HIER("22","Subscriber"),
    DEPENDENT_HIER("23","Dependent"),
    INFO_SOURCE_HIER("20","Information Source")
    ;
    private final String ediValue;
    private final String desc;
    /**
     * Values are compared ignoring case, in declaration order. For example, "22" gives
     * SUBSCRIBER_HIER, while "21" or null gives null.
     */
    public static HierarchicalLevelType fromEdi(String ediCode){
        for(HierarchicalLevelType v: HierarchicalLevelType.values()){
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
    private HierarchicalLevelType(final String ediValue, final String desc){
        this.ediValue=ediValue;
        this.desc=desc;
    }


}
