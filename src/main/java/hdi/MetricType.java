/*
 * Lists the metrics that can be reported, each with a display title, a source field name and a
 * metric output field name, and Lombok generates the fluent accessors title(), fieldName() and
 * metricFieldName(). Constants with a null field name are left out of label lists, and titles are
 * matched back to constants ignoring case.
 */
package hdi;

import static hdi.FieldNames.AVG;
import static hdi.FieldNames.COUNT;
import static hdi.FieldNames.LINE_COUNT;
import static hdi.FieldNames.PERIOD_NAME;
import static hdi.FieldNames.TOTAL;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
public enum MetricType {
  NUMBER_OF_LINES("Number of Lines", LINE_COUNT, "lineCnt"),
  NUMBER_OF_CLAIMS("Number of Claims", COUNT, "claimCnt"),
  /**
   * Shares COUNT with NUMBER_OF_CLAIMS, just as PAID shares TOTAL with BILLED, so only
   * metricFieldName tells such pairs apart.
   */
  NUMBER_OF_PAYMENTS("Number of Payments", COUNT, "paymentCnt"),
  NUMBER_OF_PROVIDERS("Number of Providers", null, null),
  NUMBER_OF_SUBSCRIBERS("Number of Patients", null, null),
  BILLED("Charge Amt", TOTAL, "chargeAmt"),
  AVG_BILLED("Avg Charge Amt", AVG, "chargeAmtAvg"),
  PAID("Paid Amt", TOTAL, "paymentAmt"),
  AVG_PAID("Avg Paid Amt", AVG, "paymentAmtAvg"),
  NUMBER_OF_FILES("Number of files", null, null),
  TIME_FRAME("Service Dates", null, null),
  PERIOD("Period", PERIOD_NAME, PERIOD_NAME);

  private final String title;
  private final String fieldName;
  private final String metricFieldName;

  MetricType(final String title, final String fieldName, final String metricFieldName) {
    this.title = title;
    this.fieldName = fieldName;
    this.metricFieldName = metricFieldName;
  }

  public static List<String> getActiveLabels() {
    List<String> labels = new ArrayList<>();
    for (MetricType val : values()) {
      // A null fieldName leaves out the four constants for providers, patients, files and service
      // dates, and the rest keep declaration order.
      if (val.fieldName != null) {
        labels.add(val.title);
      }
    }
    return labels;
  }

  public static List<String> toLabels(List<MetricType> metricTypes) {
    List<String> labels = new ArrayList<>();
    // Unlike getActiveLabels, keeps the caller's order and any repeated entries.
    for (MetricType val : metricTypes) {
      if (val.fieldName != null) {
        labels.add(val.title);
      }
    }
    return labels;
  }


  public boolean isCount() {
    // Checks the constant name, not the title, so all six NUMBER_OF_ constants count, including
    // those with a null field name.
    return StringUtils.containsIgnoreCase(name(), "number");
  }

  public static MetricType findByLabel(String label) {
    for (MetricType val : values()) {
      // Titles differ even when case is ignored, so at most one constant matches, and a null or
      // unknown label falls through to null.
      if (StringUtils.equalsIgnoreCase(label, val.title)) {
        return val;
      }
    }
    return null;
  }

}
