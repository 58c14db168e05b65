package hdi.util;

import org.apache.commons.lang3.StringUtils;

public enum SearchWordsPrefix {

   CODE, ZIP, STATE, ID, NPI, CAT, EDIT, PTP, CODEDATE;

   public static final String PREFIX_SEPARATOR = ":";

   public String prefixWord(String word) {
      // Strip separators from the word, then build <prefix>:<word> in lower case.
      String w = StringUtils.strip(word, PREFIX_SEPARATOR);
      return StringUtils.toRootLowerCase(name() + PREFIX_SEPARATOR + w);
   }

   public static SearchWordsPrefix getPrefixFromString(String s) {
      // return the prefix from the given String, or null if it has none.
      s = StringUtils.strip(s);

      for (SearchWordsPrefix val : values()) {
         // The separator is part of the match, so "codedate:x" never matches CODE and the enum
         // order does not matter. Null or blank input returns null.
         if (StringUtils.startsWithIgnoreCase(s, val.name() + PREFIX_SEPARATOR)) {
            return val;
         }
      }
      return null;
   }

}
