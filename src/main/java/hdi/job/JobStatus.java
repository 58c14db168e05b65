package hdi.job;

/**
 * Status of a job.
 */
public enum JobStatus {

    /**
     * Started and not finished yet.
     */
    IN_PROCESS
}
