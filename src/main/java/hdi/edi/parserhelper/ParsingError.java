/*
 * An immutable record of one parse problem, holding a severity, a message and an optional
 * offending fragment; Jackson leaves out null components.
 */
package hdi.edi.parserhelper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ParsingError(ParsingErrorSeverity severity, String error, String offendingFragment) {
    /**
     * Defaults severity to ERROR and leaves the fragment null, so JSON output omits it.
     */
    public ParsingError(String error) {
        this(ParsingErrorSeverity.ERROR, error, null);
    }
}
