package hdi.util;

import hdi.codeent.CodeEntity;
import hdi.edi.parser.Elt;

import java.util.List;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Used in home page or anywhere like upload page.
 * Here the template can pick either label and Val or this Elt.
 * - This give us flexibility when iterating label/value pair like home page or to focus on label+code entity in document
 * which we get by using the looking inside the Elt
 */
@Accessors(fluent = true)
public class UiField {

   // Give me an elt to read label and value from Or simple label and value makes sense for Home Page  as well.
   private Elt elt;

   // These can be used if Elt is null
   private String label;
   /**
    * The set value is used only when there is neither an elt nor a list of code entities.
    */
   @Setter
   private Object val;

   private List<CodeEntity> codeEntities;

   public UiField(String label, Object val) {
      this.label = label;
      this.val = val;
   }

   public UiField(String label) {
      this(label, null);
   }

   public UiField(String label, List<CodeEntity> codeEntities) {
      this.label = label;
      this.codeEntities = codeEntities;
   }

   public UiField(Elt elt) {
      this.elt = elt;
   }

   public Elt elt() {
      if (this.elt != null) {
         return this.elt;
      }
      // Without an elt, a new one is built from label and val on every call.
      return Elt.fromSimpleVal(label, val);
   }

   public Object val() {
      if (this.elt != null) {
         // When an elt is set, its code entity or value always wins. The label, val and
         // codeEntities fields are then ignored.
         if (elt.codeEntity() != null) {
            // we prefer code entity here which will come along with serializable Code object that
            // gathers code, title etc. so this json is ready for nice display to the client in hamburger menu at upload.
            // Which is why it makes more sense to return the code entity which contains nice code, title etc.
            // rather than just the value (code) as in example 0000000472
            return elt.codeEntity();
         }
         return elt.val();
      }
      // Without an elt, code entities take precedence over val, even if val was set later.
      if (codeEntities != null) {
         return codeEntities;
      }
      return val;
   }

   public String label() {
      if (this.elt != null) {
         return this.elt.friendlyName();
      }
      return label;
   }

   public List<CodeEntity> codeEntities() {
      return codeEntities;
   }

   @Override
   public String toString() {
      // This prints the resolved accessor values, so without an elt it also builds an elt from
      // label and val.
      return "UiField(elt=" + this.elt() + ", label=" + this.label() + ", val=" + this.val() +
         ", codeEntities=" +
         this.codeEntities() + ")";
   }

}
