/*
 * Tallies issues by severity, remembers the highest-weight severity seen, and scores them as the
 * weighted sum of the counts; nothing is reset, so repeated updateFromIssues calls accumulate.
 */
package hdi.codeedit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Accessors(fluent = true)
public class QualityScore {
    private Map<Severity, Integer> countBySeverity = new HashMap<>();
    private Severity maxSeverity;
    private int score;
    private int issuesCount = 0;

    public void updateFromIssues(Collection<Issue> issues) {
        for (var issue : issues) {
            Severity curSeverity = issue.severity();
            // The first issue sets maxSeverity; later ones replace it only on strictly greater
            // weight, so a tie keeps the earlier one.
            if (maxSeverity == null || (issue.severity().weight() > maxSeverity().weight())) {
                maxSeverity = issue.severity();
            }
            Integer severityCount = countBySeverity.get(curSeverity);
            if (severityCount == null) {
                severityCount = 0;
            }
            severityCount += 1;
            countBySeverity.put(curSeverity, severityCount);
            this.issuesCount = this.issuesCount + 1;
        }
        // Recomputed over every count so far, e.g. two HIGH and one LOW give 9*2 + 3*1 = 21.
        this.score = calcScore();
    }

    private int calcScore() {
        int score = 0;
        for (Severity severity : countBySeverity.keySet()) {
            int sevScore = severity.weight() * countBySeverity.getOrDefault(severity, 0);
            score += sevScore;
        }
        return score;
    }
}
