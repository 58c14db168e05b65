package hdi.edi.qualifier;

import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * by default, it should be a EDI value that has not been parsed into any of the EDI enums
 */

@ToString
public class EdiQualifierEnt implements  EdiQualifier{
    /**
     * Holds the code with surrounding whitespace removed. A null input stays null.
     */
    private final String ediValue;


    public EdiQualifierEnt(String ediValue){
        this.ediValue=StringUtils.strip(ediValue);

    }

    /**
     * There is no enum constant here, so the name is the raw code itself.
     */
    @Override
    public String name() {
        return ediValue;
    }

    @Override
    public String desc() {
        return null;
    }
    public static EdiQualifierEnt valueOf(String ediCode){
        return new EdiQualifierEnt(ediCode);
    }
    @Override
    public String ediValue() {
        return this.ediValue;
    }

}
