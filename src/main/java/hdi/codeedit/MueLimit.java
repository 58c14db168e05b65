package hdi.codeedit;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@AllArgsConstructor
@ToString
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)// every field, public or private, with or without a getter or setter
@JsonInclude(JsonInclude.Include.NON_NULL)// null fields are left out when serialized
public class MueLimit {
    private EditsClaimType claimType;
    /**
     * As a primitive, maxUnits is always serialized despite NON_NULL, and reads as 0 when absent
     * from JSON.
     */
    private int maxUnits;
    private String rationale;
}
