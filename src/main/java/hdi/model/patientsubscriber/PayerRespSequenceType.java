/*
 * Maps one-letter payer responsibility sequence codes to constants and converts the constants to
 * and from BSON documents. ToBson builds an EdiBsonDoc from the constant name and appends its
 * description. FromBson reads only the name entry back, matching it case-insensitively.
 */
package hdi.model.patientsubscriber;

import hdi.edi.qualifier.EdiQualifier;
import hdi.util.EdiBsonDoc;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

public enum PayerRespSequenceType implements EdiQualifier {
   FOUR("A", "Payer Responsibility Four")
   , FIVE("B", "Payer Responsibility Five")
   , SIX("C", "Payer Responsibility Six")
   , SEVEN("D", "Payer Responsibility Seven")
   , EIGHT("E", "Payer Responsibility Eight")
   , NINE("F", "Payer Responsibility Nine")
   , TEN("G", "Payer Responsibility Ten")
   , ELEVEN("H", "Payer Responsibility Eleven")
   , PRIMARY("P", "Primary")
   , SECONDARY("S", "Secondary")
   , TERTIARY("T", "Tertiary")
   , UNKNOWN("U", "Unknown")
   ;

   private final String ediValue;
   private final String desc;

   /**
    * Linear scan over all constants, ignoring case. For example, "p" returns PRIMARY. A null or
    * unmatched code returns null, not UNKNOWN.
    */
   public static PayerRespSequenceType fromEdi(String ediCode) {
      for (PayerRespSequenceType v : values()) {
         if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
            return v;
         }
      }
      return null;
   }

   @Override public String ediValue() {return ediValue;}
   @Override public String desc() {return desc;}

   PayerRespSequenceType(final String ediValue, final String desc) {
      this.ediValue = ediValue;
      this.desc = desc;
   }

   /**
    * Reads only the name entry, so the stored description is ignored. A missing or unknown name
    * makes EnumUtils.getEnumIgnoreCase return null.
    */
   @ReadingConverter
   public static class FromBson implements Converter<Document, PayerRespSequenceType> {
      @Override
      public PayerRespSequenceType convert(Document bson)  {
         // noinspection ConstantConditions
         return EnumUtils.getEnumIgnoreCase(PayerRespSequenceType.class, bson.getString("name"));
      }
   }

   /**
    * The description is written beside the name, but FromBson never reads it back.
    */
   @WritingConverter
   public static class ToBson implements Converter<PayerRespSequenceType, Document> {
      @Override
      public Document convert(PayerRespSequenceType typeEnum)  {
         return new EdiBsonDoc(typeEnum.name()).append("description", typeEnum.desc);
      }
   }
}
