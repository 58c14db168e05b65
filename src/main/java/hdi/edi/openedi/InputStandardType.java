/*
 * Maps the OpenEDI standard identifier, read from a transaction-level loop, to a parsing standard.
 */
package hdi.edi.openedi;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum InputStandardType {
  EDI("X12"), NCPDP("TELCO");
  private static final Logger log = LoggerFactory.getLogger(InputStandardType.class);

  private final String openEdiId;

  /**
   * Scans both constants case-insensitively; for example "telco" returns NCPDP, while null or an
   * unknown id throws IllegalArgumentException.
   */
  public static InputStandardType fromOpenEdiId(String openEdiStandardId) {
    for (InputStandardType v : values()) {
      if (StringUtils.equalsIgnoreCase(openEdiStandardId, v.openEdiId)) {
        return v;
      }
    }
    throw new IllegalArgumentException("Invalid OpenEDI standard Id:" + openEdiStandardId);
  }

  public String openEdiId() {
    return openEdiId;
  }

  InputStandardType(final String openEdiId) {
    this.openEdiId = openEdiId;
  }
}
