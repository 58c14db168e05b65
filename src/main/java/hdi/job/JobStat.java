/*
 * Holds the progress and status of one job. The annotations mark the id and the create and update
 * times for Spring Data. Equality and hashing use only the id, which is a new ObjectId hex string
 * per instance. Every public constructor delegates to the five-argument one, which stamps the
 * creation time itself. Counters grow through the increment helpers, while friendlyId and
 * getElapsedTime derive a label and a duration from the stored fields.
 */
package hdi.job;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent=true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class JobStat {
    /**
     * These constants spell the names of the matching fields below.
     */
    public static final String TOTAL_ITEM_COUNT = "totalItemCount";
    public static final String PROCESSED_ITEM_COUNT = "processedItemCount";
    public static final String NEW_ITEM_COUNT = "newItemCount";
    public static final String STATUS_FIELD = "status";
    public static final String TYPE_FIELD = "type";
    
    private AtomicInteger numberOfWorkers = new AtomicInteger(1);
    
    @Id
    @EqualsAndHashCode.Include
    private String id = ObjectId.get().toHexString();
    
    private JobType type;
    private JobStatus status;
    private String name;
    
    private int totalItemCount = 0;
    private int processedItemCount = 0;
    /**
     * Starts at -1, unlike the other counters, which start at 0.
     */
    private int newItemCount = -1;
    
    private String error;
    private String statusMessage;
    private String lastItemProcessed;
    private String dataSetName;
    
    @CreatedDate
    private LocalDateTime createTimestamp; 
    @LastModifiedDate
    private LocalDateTime updateTimestamp; 
    private LocalDateTime endTimestamp;

    
    public JobStat(final JobType jobType, final JobStatus status, final String dataSetName) {
        // Passes a null name, so genFriendlyId leaves out the name part.
        this(jobType, null, status, dataSetName, 1);
    }
    
    public JobStat(final JobType jobType, final String name, final String dataSetName) {
        this(jobType, name, JobStatus.IN_PROCESS, dataSetName, 1);
    }
    
    public JobStat(final JobType type,
                   final String name,
                   final JobStatus status,
                   final String dataSetName,
                   final int initialNumberOfWorkers) {
        super();
        // The start time is set here, so getElapsedTime has a start even if @CreatedDate auditing
        // never fills the field.
        this.createTimestamp = LocalDateTime.now();
        this.type = type;
        this.name = name;
        this.status = status;
        // Replaces the field's default of 1 with the requested worker count.
        this.numberOfWorkers = new AtomicInteger(initialNumberOfWorkers);
        this.dataSetName = dataSetName;
    }
    
    
    /**
     * Helper method for incrementing the total count.
     * @param count the amount to increment the count by
     */
    public void incrementTotalCount(final int count) {
        this.totalItemCount += count;
    }
    
    /**
     * Helper method for incrementing the processed count.
     * @param count the amount to increment the count by
     */
    public void incrementProcessedCount(final int count) {
        this.processedItemCount += count;
    }
    
    /**
     * With type FILE_LOAD, name "a", a blank dataSetName and status IN_PROCESS, the result is
     * "FILE_LOAD-a (IN_PROCESS)".
     */
    public String friendlyId() {
        String s = genFriendlyId();
        s += " (" + status + ")";
        return s;
    }

    private String genFriendlyId() {
        // Uses the enum constant name, not desc(), and throws NullPointerException if type is
        // null.
        String s = type.name();
        if (name != null) {
            s += "-" + name;
        }
        // Only the dataSetName is checked for blankness; the name is checked only for null, so an
        // empty name still adds a lone "-".
        if (StringUtils.isNotBlank(dataSetName)) {
            s += "-" + dataSetName;
        }
        return s;
    }

    /**
     * Returns milliseconds, or -1 if there is no creation time. A job without an end time is
     * measured up to now.
     */
    public long getElapsedTime() {
        if (createTimestamp == null) {
            return -1;
        }

        LocalDateTime start = createTimestamp;
        LocalDateTime stop = endTimestamp;
        
        if (stop == null) {
            stop = LocalDateTime.now();
        }

        // The result is negative if endTimestamp is earlier than createTimestamp.
        return Duration.between(start, stop).toMillis();
    }

}
