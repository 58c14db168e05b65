/*
 * Checks that QualityScore accumulates across calls to updateFromIssues. It keeps a running score,
 * an issue count, the highest severity and a count per severity.
 */
package hdi.codeedit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QualityScoreTest {

    private static Issue issue(CheckType type, Severity severity) {
        return new Issue(new Check(type), "field", severity);
    }

    @Test
    void scoreFollowsSeveritiesOfAllIssuesSeen() {
        QualityScore score = new QualityScore();
        score.updateFromIssues(List.of(issue(CheckType.MUE, Severity.HIGH), issue(CheckType.PTP, Severity.HIGH),
                issue(CheckType.INVALID_VALUE, Severity.LOW)));

        // Two HIGH issues and one LOW issue give 21. One CRITICAL issue below raises the score to
        // 31, so that issue adds 10.
        assertEquals(21, score.score());
        assertEquals(Severity.HIGH, score.maxSeverity());
        assertEquals(Map.of(Severity.HIGH, 2, Severity.LOW, 1), score.countBySeverity());

        score.updateFromIssues(List.of(issue(CheckType.MISSING_PRIN_DIAG, Severity.CRITICAL)));

        assertEquals(31, score.score());
        assertEquals(4, score.issuesCount());
        assertEquals(Severity.CRITICAL, score.maxSeverity());
    }
}
