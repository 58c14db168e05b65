/*
 * Converts Number values to BigDecimal and does small calculations with them; nullToZero, subtract
 * and convertToBigDecimal each treat null as zero, and subtract relies on convertToBigDecimal for
 * both operands.
 */
package hdi.util;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumbersUtils {

   private static final Logger log = LoggerFactory.getLogger(NumbersUtils.class);


   public static BigDecimal calcPercentage(Number part, Number total) {
      log.debug("Calculating %%, total {}, part {}", total, part);
      // The division is done in float, so a zero total gives Infinity or NaN and other results
      // carry float rounding, as part 1 of total 3 gives roughly 33.333332.
      float result = part.floatValue() * 100f / total.floatValue();
      BigDecimal bg;
      try {
         // The float is widened to double and taken at its exact binary value; Infinity or NaN
         // make this constructor throw, and that case becomes zero.
         bg = new BigDecimal(result);
      } catch (NumberFormatException numberFormatException) {
         log.warn("Big decimal exception: {}, {}", part, total);
         bg = BigDecimal.ZERO;
      }
      return bg;
   }

   public static Number nullToZero(Number val) {
      if (val != null) {
         return val;
      }
      return BigDecimal.ZERO;
   }

   public static BigDecimal subtract(Number from, Number what) {
      BigDecimal fromBg = convertToBigDecimal(from);
      BigDecimal whatBg = convertToBigDecimal(what);

      return fromBg.subtract(whatBg);
   }

   /**
    * Useful if you want to perform arithmetic with BigDecimal and Int etc.
    * @param number Could be null
    * @return BigDecimal
    */
   public static BigDecimal convertToBigDecimal(Number number) {
      if (number == null) {
         return BigDecimal.ZERO;
      }

      if (number instanceof BigDecimal) {
         return (BigDecimal) number;
      }

      if (number instanceof Integer) {
         return new BigDecimal(number.intValue());
      }

      if (number instanceof Long) {
         return new BigDecimal(number.longValue());
      }

      if (number instanceof Double) {
         // valueOf goes through the double's string form, so 0.1 stays 0.1 instead of its long
         // binary expansion.
         return BigDecimal.valueOf(number.doubleValue());
      }

      // Float, Short, BigInteger and any other Number type end up here.
      throw new IllegalArgumentException("Don't know how to convert number of type " + number.getClass().getName());
   }

   public static BigDecimal removeTrailingZerosUpToDecimal(BigDecimal value) {
      // stripTrailingZeros alone turns 100.00 into 1E+2; reparsing the plain string gives 100,
      // while 12.500 becomes 12.5.
      return new BigDecimal(value.stripTrailingZeros().toPlainString());
   }

}
