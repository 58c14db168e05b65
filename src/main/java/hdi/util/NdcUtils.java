package hdi.util;

import org.apache.commons.lang3.StringUtils;

public class NdcUtils {
   public static final int PRODUCT_CODE_LENGTH = 4;
   public static final int LABELER_LENGTH = 5;

   /**
    * Normalizes Labeler and Product Code of an NDC number
    * or any string. Pads with zeros where necessary. Treated as string.
    *
    * @param code Usually NDC or Labeler + ProductCode combination
    * @return 9-digit code: 5 (Labeler)  + 4 (ProductCode)
    */
   public static String normalizeLabelerAndProductCode(String code) {
      // With a dash the input goes through productNdcTo54. Otherwise it is cut to its first 9
      // characters and left-padded with zeros, e.g. "12345678901" gives "123456789" and "1234"
      // gives "000001234". Null stays null.
      if (StringUtils.contains(code, '-')) {
         // product Ndc number
         code = productNdcTo54(code);
      } else {
         int labelerAndProductLength = LABELER_LENGTH + PRODUCT_CODE_LENGTH;
         // Try to make it exactly 9 characters
         code = StringUtils.left(code, labelerAndProductLength);
         if (StringUtils.length(code) < labelerAndProductLength) {
            // pad it to make it exactly 9 characters
            code = StringUtils.leftPad(code, labelerAndProductLength, '0');
         }
      }

      return code;
   }

   /**
    * Converts a productNdc labeler number and product code to 5-4 format (which is same as 54 format)
    *
    * @return If it finds LabelCode and a Product Code, will return 5 (Labeler) and 4 Product Code length.
    */
   public static String productNdcTo54(String productNdc) {
      // split labeler code - product code - package code.
      String[] tokens = StringUtils.split(productNdc, '-');
      // split merges adjacent dashes and drops empty tokens, so input made only of dashes gives no
      // tokens.
      if (tokens.length == 0) {
         // something went terribly wrong,
         return productNdc;
      }
      String labeler = tokens[0];
      // leftPad never truncates, so an over-long labeler stays longer than 5. Example:
      // "1234-56-78" gives "01234" + "0056" = "012340056"; the package token is dropped.
      labeler = StringUtils.leftPad(labeler, LABELER_LENGTH, '0');
      if (tokens.length < 2) {
         // No product code etc. just return labeler padded with 0
         return labeler;
      }

      // format product code to 4 digits.
      String productCode = tokens[1];
      productCode = StringUtils.leftPad(productCode, PRODUCT_CODE_LENGTH, '0');

      return labeler + productCode;

   }

   /**
    * @param codeFromEdi NDC code <b>as it is</b> in the EDI. (Not fully normalized, first check for Product vs Plain Code)
    * @return The 2-digit package code. No length 0 or 1 code are supported. I.E does not support 1-1-1 or 1-1-A format
    */
   public static String packageCodeFromEdiCode(String codeFromEdi) {
      // Can be either 1-1-1 or 11111  format. Most are 11111 but perhaps there are other formats.

      String productCode = null;

      String[] tokens = StringUtils.split(codeFromEdi, '-');
      // One token means a plain code, e.g. "12345678901" gives "01". Exactly two tokens, or an
      // empty string, returns null.
      if (tokens.length == 1) {
         // plain code: the package code is the last two characters
         productCode = StringUtils.right(codeFromEdi, 2);
      } else if (tokens.length >= 3) {
         // dashed code: the package code is the third token
         productCode = tokens[2];
      }

      return productCode;
   }
}
