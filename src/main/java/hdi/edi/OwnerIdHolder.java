package hdi.edi;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.experimental.Accessors;

import org.bson.types.ObjectId;

/**
 * Helper to get at ids of objects owning others.
 */
@Accessors(fluent = true)
public @Data class OwnerIdHolder {
    /**
     * Lombok generates fluent accessors, e.g. fileUrl() and fileUrl(String), plus equals, hashCode
     * and toString.
     */
    private ObjectId fileInfoId;
    private String fileUrl;
    private ObjectId dataSetId;
    private String claimId;
    private String transactionId;
    private LocalDateTime transactionCreationDateTime;
}
