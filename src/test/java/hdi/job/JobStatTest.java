/*
 * Checks JobStat's readable id, its item counters and its elapsed time. The id joins the type with
 * the non-blank name parts using '-' and adds the status in parentheses. Elapsed time runs from
 * the create timestamp to the end timestamp once an end is set.
 */
package hdi.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class JobStatTest {

    @Test
    void newJobIsInProcessAndCountsItems() {
        JobStat job = new JobStat(JobType.FILE_LOAD, "x", "claims");
        job.incrementTotalCount(3);
        // Processed counts add up: 2+1=3, matching the total of 3.
        job.incrementProcessedCount(2);
        job.incrementProcessedCount(1);

        assertEquals("FILE_LOAD-x-claims (IN_PROCESS)", job.friendlyId());
        assertEquals(3, job.totalItemCount());
        assertEquals(3, job.processedItemCount());
        assertTrue(job.getElapsedTime() >= 0);
    }

    @Test
    void finishedJobElapsedTimeEndsAtEndTimestamp() {
        // A blank part is left out of the id, which is just "CODE_EDITS_LOAD (IN_PROCESS)".
        JobStat job = new JobStat(JobType.CODE_EDITS_LOAD, JobStatus.IN_PROCESS, " ");
        job.createTimestamp(LocalDateTime.of(2024, 1, 1, 10, 0));
        // The two timestamps are two seconds apart, so the elapsed time is 2000 milliseconds.
        job.endTimestamp(LocalDateTime.of(2024, 1, 1, 10, 0, 2));

        assertEquals("CODE_EDITS_LOAD (IN_PROCESS)", job.friendlyId());
        assertEquals(2000, job.getElapsedTime());
    }
}
