/*
 * Checks MetricType's label lists, its case-insensitive label lookup and its count flag, and the
 * FieldNames helpers that join prefixes and suffixes onto field names with a dot.
 */
package hdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MetricTypeTest {

    @Test
    void labelsSkipMetricsWithoutField() {
        List<String> labels = MetricType.getActiveLabels();
        assertTrue(labels.contains("Charge Amt"));
        assertFalse(labels.contains("Number of Providers"));
        // Per the test name, a metric without a field gives no label, so NUMBER_OF_FILES drops out
        // and only two labels remain.
        assertEquals(List.of("Paid Amt", "Number of Lines"),
                MetricType.toLabels(List.of(MetricType.PAID, MetricType.NUMBER_OF_FILES, MetricType.NUMBER_OF_LINES)));
        // The lookup ignores case, and "Charge Amt" belongs to BILLED.
        assertEquals(MetricType.BILLED, MetricType.findByLabel("charge amt"));
        assertNull(MetricType.findByLabel("nothing"));
        assertTrue(MetricType.NUMBER_OF_CLAIMS.isCount());
        assertFalse(MetricType.PAID.isCount());
    }

    @Test
    void fieldPathsJoinNonBlankParts() {
        // A null prefix is skipped, so the bare field comes back without the separator.
        assertEquals("code", FieldNames.fieldPath(null, "code", " "));
        assertEquals(Set.of("claim.a", "claim.b"), FieldNames.prefixFields("claim", "a", "b"));
        assertEquals(Set.of("a.score"), FieldNames.appendSuffixToFields("score", List.of("a")));
    }
}
