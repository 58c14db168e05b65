package hdi.edi.legacyparser;

import org.apache.commons.lang3.StringUtils;

/**
 * The data type of an EDI or NCPDP element, as read from the legacy dictionary ("string", "date",
 * ...) or from the "format" of an OpenEDI schema element.
 */
public enum EdiDataType {
  STRING, DATE, TIME, NUMERIC, DECIMAL, ENUM, COMPOSITE;

  /** Marks the format of an NCPDP (telecommunication standard) element, e.g. "TELCO N2". */
  public static final String TELCO_FORMAT_PREFIX = "TELCO";

  /**
   * Maps the OpenEDI format of an element to a data type. The format holds an X12 data element type,
   * optionally after the "TELCO" prefix and optionally followed by a comma and a description:
   * "AN" and "ID" are strings, "DT" a date, "TM" a time, "R" a decimal, "N0" a number, "N2" a decimal
   * with two implied places. A blank or unknown format is a string.
   */
  public static EdiDataType fromOpenEdiFormat(String format) {
    final String code = typeCode(format);
    if (code.equals("DT")) {
      return DATE;
    } else if (code.equals("TM")) {
      return TIME;
    } else if (code.equals("R")) {
      return DECIMAL;
    } else if (code.matches("N\\d*")) {
      return extractScale(format) > 0 ? DECIMAL : NUMERIC;
    }
    return STRING;
  }

  /**
   * The number of implied decimal places of an "Nn" format, e.g. 2 for "N2" and 0 for "N" or "N0";
   * -1 when the format carries no scale.
   */
  public static int extractScale(String format) {
    final String code = typeCode(format);
    if (!code.matches("N\\d*")) {
      return -1;
    }
    return code.length() == 1 ? 0 : Integer.parseInt(code.substring(1));
  }

  /** "TELCO N2,Dollar amount" gives "N2". */
  private static String typeCode(String format) {
    String code = StringUtils.substringBefore(StringUtils.defaultString(format), ",");
    code = StringUtils.removeStartIgnoreCase(code.trim(), TELCO_FORMAT_PREFIX);
    return StringUtils.upperCase(code.trim());
  }
}
