/*
 * Adds per-file ingest statistics into a total and reads the formatted metrics. Counts and amounts
 * are summed, the number of files counts add() calls, and metrics with no data come back as null.
 */
package hdi.edi.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hdi.MetricType;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class IngestStatsTest {

    /**
     * Fills the counters and amounts as fields directly; the amounts parse from text so their
     * scale is exact.
     */
    private static IngestStats fileStats(int claims, int lines, String billed, String paid) {
        IngestStats stats = new IngestStats();
        stats.numberOfClaims = claims;
        stats.numberOfLines = lines;
        stats.totalBilledAmount = new BigDecimal(billed);
        stats.totalPaymentAmount = new BigDecimal(paid);
        return stats;
    }

    @Test
    void addedFileStatsGiveTotalMetrics() {
        IngestStats total = new IngestStats();
        total.add(fileStats(2, 5, "1200.50", "800.25"));
        total.add(fileStats(1, 1000, "100", "50"));

        assertEquals("3", total.getFormattedMetric(MetricType.NUMBER_OF_CLAIMS));
        assertEquals("1,005", total.getFormattedMetric(MetricType.NUMBER_OF_LINES));
        assertEquals("2", total.getFormattedMetric(MetricType.NUMBER_OF_FILES));
        assertEquals("$1,300.50", total.getFormattedMetric(MetricType.BILLED));
        assertEquals("$850.25", total.getFormattedMetric(MetricType.PAID));
        // Providers were never set, so that metric is null, and so is the main transaction type.
        assertNull(total.getFormattedMetric(MetricType.NUMBER_OF_PROVIDERS));
        assertNull(total.mainTransactionType());
    }
}
