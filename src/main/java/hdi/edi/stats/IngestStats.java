/*
 * Accumulates counts, billed and paid totals and the transaction types seen for ingested data. add
 * merges another instance into this one, so a running total can be built across files.
 * getFormattedMetric renders one chosen metric as text through FormattingUtils. Lombok generates
 * fluent accessors, such as transactionTypes(), for the fields.
 */
package hdi.edi.stats;

import hdi.MetricType;
import hdi.edi.legacyparser.TransactionType;
import hdi.util.FormattingUtils;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent=true)
public class IngestStats {
    
    // counters
    private int numberOfFiles;
    
    public int numberOfTransactions;
    public int numberOfClaims;
    public int numberOfLines;
    public int numberOfSubscribers;
    
    // metadata
    private Set<TransactionType> transactionTypes = new LinkedHashSet<>();
    
    // amounts
    public BigDecimal totalBilledAmount = new BigDecimal("0.00");
    public BigDecimal totalPaymentAmount = new BigDecimal("0.00");
    
    /**
     * Format the value of the given metric held by this instance.
     * @param exportMetricType the type of metric to export
     * @return The formatted value, or null if this instance has no such metric
     */
    public String getFormattedMetric(final MetricType exportMetricType) {
        String value = null;
        
        switch (exportMetricType) {
            case NUMBER_OF_LINES:
                value = FormattingUtils.formatInt(numberOfLines);
                break;
            case NUMBER_OF_CLAIMS:
                value = FormattingUtils.formatInt(numberOfClaims);
                break;
            // No provider count is kept, so this metric leaves value null, as does any metric type
            // not listed.
            case NUMBER_OF_PROVIDERS:
                break;
            case BILLED:
                value = FormattingUtils.formatAmountAsCurrency(totalBilledAmount);
                break;
            case PAID:
                value = FormattingUtils.formatAmountAsCurrency(totalPaymentAmount);
                break;
            case NUMBER_OF_SUBSCRIBERS:
                value = FormattingUtils.formatInt(numberOfSubscribers);
                break;
            case NUMBER_OF_FILES:
                value = FormattingUtils.formatInt(numberOfFiles);
                break;
            default:
                break;
        }
        
        return value;
    }

    
    /**
     * Include the stats from another instance into this one.
     * @param csvIngestStats the other instance to merge into this one
     */
    public void add(final IngestStats csvIngestStats) {
        // The other instance's numberOfFiles is not summed; see the increment below.
        numberOfTransactions += csvIngestStats.numberOfTransactions;
        numberOfClaims += csvIngestStats.numberOfClaims;
        numberOfLines += csvIngestStats.numberOfLines;
        numberOfSubscribers += csvIngestStats.numberOfSubscribers;
        
        // BigDecimal is immutable, so each sum must be reassigned to the field.
        totalBilledAmount = totalBilledAmount.add(csvIngestStats.totalBilledAmount);
        totalPaymentAmount = totalPaymentAmount.add(csvIngestStats.totalPaymentAmount);
        
        // Each add call counts as exactly one file, whatever the merged instance holds. Merging an
        // aggregate that already covers 3 files still raises this count by 1.
        ++numberOfFiles;
        
        // The LinkedHashSet keeps first-seen order and drops duplicates, which fixes what
        // mainTransactionType returns.
        transactionTypes.addAll(csvIngestStats.transactionTypes());
    }

    
    public TransactionType mainTransactionType() {
        if (transactionTypes.isEmpty()) {
            return null;
        }
        // Returns the earliest-inserted type. With types {837P, 835} added in that order, the
        // result is 837P.
        return transactionTypes.iterator().next();
    }
}
