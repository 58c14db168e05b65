/*
 * Small text helpers for building English labels from counts, word lists and Y/N flags.
 */
package hdi.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WordStringUtils {

   public static String pluralize(String word, long count) {
      // Any count other than exactly 1, including 0 and negatives, appends "s".
      if (count == 1L) {
         return word;
      }
      return word + "s";
   }

   public static String capitalize(String s) {
      return StringUtils.capitalize(StringUtils.toRootLowerCase(s));
   }


   public static String singularize(String word, Number count) {

      // intValue truncates, so 1.9 counts as one. One trailing "s" or "S" is removed.
      if (count != null && count.intValue() == 1) {
         if (StringUtils.endsWithIgnoreCase(word, "s")) {
            return StringUtils.chop(word);
         }
         return word;
      } else {
         return word;
      }

   }

   public static List<String> createList(String ...items) {
      List<String> l = new ArrayList<>();
      for (String i :items) {
         // Null, empty and whitespace-only items are skipped, but kept items are added unstripped.
         if (StringUtils.stripToNull(i) != null) {
            l.add(i) ;
         }
      }
      return l;
   }

   public static String decodeYN(String yn) {
      // Null and anything other than "Y" or "y" give "No".
      if (StringUtils.equalsIgnoreCase("Y", yn)) {
         return "Yes";
      }
      return "No";
   }
}
