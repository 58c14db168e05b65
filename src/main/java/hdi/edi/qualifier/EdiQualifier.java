package hdi.edi.qualifier;

import hdi.util.FormattingUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Common view of EDI code values, shared by the qualifier enums and by EdiQualifierEnt for codes
 * that are not known.
 */
public interface EdiQualifier {
    String UB_LONG_DESC="National Uniform Billing Committee (NUBC) Codes";
    /**
     * represents the value on the EDI segment field.
     * Since each enum object contains a one to one mapping to an ediValue,
     * preferable to let each enum implementor to implement this
     * @return the EDI value
     */
    public String ediValue();
    /**
     * represents the brief desc of the ediValue from the EDI Spec
     * @return description
     */
    public String desc();
    /**
     * Matches Enum.name(), so enum implementors need not implement it.
     */
    public String name();
    default public String codeSource(){
        return null;
    }
    default public String toSummaryString(){
        return this.desc();
    }
    default public String descAndCode(){
        return FormattingUtils.formatCodeDesc(this.ediValue(),this.desc());
    }
    default String qualifierType(){
        return this.getClass().getName();
    }
    default String qualifierShortType(){
        return this.getClass().getSimpleName();
    }
    default boolean isMedicalCode(){
        return false;
    }
    /**
     * Returns the first word of desc, or the whole desc if it has no space. A null desc gives
     * null.
     */
    default String shortDesc(){

        return StringUtils.substringBefore(this.desc()," ");
    }
    /**
     * Collects constant names, not EDI values. Names that repeat collapse into one entry.
     */
    static Set<String> enumsToVals(Collection<?extends Enum<?>>enums){
        Set<String> vals=new HashSet<>();
        for(Enum<?> enm:enums){
            vals.add(enm.name());
        }
        return vals;
    }
    /**
     * Example: "NO_SUBORDINATES" becomes "no-subordinates".
     */
    static String enumNameToNameWithDashes(String enumName){
        return StringUtils.replace(enumName,"_","-").toLowerCase();
    }
    static Set<String> classesToStrings(Collection<Class<?>>enumClasses){
        Set<String> vals=new HashSet<>();
        for(Class<?> clazz:enumClasses){
            vals.add(clazz.getName());
        }
        return vals;
    }
}
