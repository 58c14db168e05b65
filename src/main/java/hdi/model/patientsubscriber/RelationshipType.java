package hdi.model.patientsubscriber;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

public enum RelationshipType implements EdiQualifier {
   SPOUSE("1", "Spouse")
   , CHILD("19", "Child")
   , EMPLOYEE("20", "Employee")
   , UNKNOWN("21", "Unknown")
   , ORGAN_DONOR("39", "Organ Donor")  // todo: DELETE LATER?
   , CADAVER_DONOR("40", "Cadaver Donor") // todo: DELETE LATER?
   , LIFE_PARTNER("53", "Life Partner")
   , OTHER("G8", "Other")
   , SELF("18", "Self")
   ;

   private final String code;
   private final String desc;

   @Override public String ediValue() {return code;}

   public static RelationshipType fromEdi(String ediCode) {
      // Strips one leading zero, so "01" matches SPOUSE's "1". A null code passes through
      // unchanged and matches nothing.
      ediCode  = StringUtils.removeStart(ediCode, "0"); // todo: find a way to send these back to EDI with the prepended 0? Maybe as stated in EDI model, should handle this via setter that prepends 0 afterwards?
      for(RelationshipType v : values()) {
         if (v.code.equals(ediCode)) {
            return v;
         }
      }
      // Any unmatched code, including null, maps to UNKNOWN rather than null.
      return UNKNOWN;
   }
   public String code() { return code; }
   @Override public String desc() { return desc; }

   RelationshipType(final String code, final String desc) {
      this.code = code;
      this.desc = desc;
   }
}
