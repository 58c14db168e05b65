/*
 * Enumerates the value types a parsed field can have, each tagged with a DataTypeCategory, and
 * resolves a constant from its name while ignoring case.
 */
package hdi.edi.parser;

import org.apache.commons.lang3.StringUtils;

public enum DataType {
    STR(DataTypeCategory.STRING), 
    FLOAT(DataTypeCategory.NUM_DECIMAL), 
    DOUBLE(DataTypeCategory.NUM_DECIMAL),
    DATE(DataTypeCategory.DATE_OR_TIME_OR_PERIOD), 
    DATE_TIME(DataTypeCategory.DATE_OR_TIME_OR_PERIOD), 
    TIME(DataTypeCategory.DATE_OR_TIME_OR_PERIOD),
    OBJ(DataTypeCategory.OTHER), 
    BIG_DEC(DataTypeCategory.NUM_DECIMAL), 
    INT(DataTypeCategory.OTHER),
    DATE_INTERVAL(DataTypeCategory.DATE_OR_TIME_OR_PERIOD),
    ELT_SET(DataTypeCategory.COMPLEX),
    LIST(DataTypeCategory.COMPLEX),
    QUALIFIER(DataTypeCategory.OTHER),
    CODE_ENTITY(DataTypeCategory.OTHER),
    CODE_ENTITY_LIST(DataTypeCategory.OTHER)
    ;

    
    private final DataTypeCategory category;
    
    /**
     * Checks identity against four constants rather than the category, so INT counts as numeric
     * although its category is OTHER.
     */
    boolean isNumeric() {
        return this == FLOAT || this == DOUBLE || this == BIG_DEC || this == INT;
    }
    
    /**
     * Linear scan of values() that returns the first name matching ignoring case, e.g. "date_time"
     * gives DATE_TIME; a null or unmatched string returns null.
     */
    public static DataType fromString(String s) {
        for(DataType nm : values()) {
            if(StringUtils.equalsIgnoreCase(nm.name(), s)) return nm;
        }
        return null;
    }
    
    DataType(DataTypeCategory category) {
        this.category = category;
    }

    public DataTypeCategory category() {
        return category;
    }
}
