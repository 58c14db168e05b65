package hdi.job;

/**
 * Type of job.
 */
public enum JobType {

    /**
     * Runs claim validation checks.
     */
    CHECK("Claim Validation"),
    
    /**
     * Loads files.
     */
    FILE_LOAD("File Load"),
    
    /**
     * Loads code edits.
     */
    CODE_EDITS_LOAD("Code Edit Load"),
    
    /**
     * Loads code sets.
     */
    CODE_LOAD("Code Set Load"),
    
    /**
     * Scans file sources.
     */
    FILE_SOURCE_SCAN("File Source Scanning"),
    
    /**
     * Deletes files.
     */
    FILE_DELETION("File Deletion"),

    /**
     * Refreshes the analytics metrics.
     */
    METRICS_GEN("Analytics Refresh");

    /**
     * This is a display label. JobStat.friendlyId uses name() instead, so renaming a constant
     * changes those ids.
     */
    private final String desc;
    
    public String desc() {
        return desc;
    }

    JobType(final String desc) {
        this.desc = desc;
    }
}
