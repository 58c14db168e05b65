/*
 * Wraps a single CheckType, serialized by field, and gets its readable label from that type; the
 * no-argument constructor leaves the type null.
 */
package hdi.codeedit;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Getter
@Accessors(fluent = true)
@ToString
@NoArgsConstructor
public class Check {

    private CheckType type;

    public Check(CheckType type) {
        this.type = type;
    }

    /**
     * Returns the type's desc(), for example "Max Age Exceeded" for MAX_AGE; throws
     * NullPointerException when type is null.
     */
    public String description() {
        return type.desc();
    }

}
