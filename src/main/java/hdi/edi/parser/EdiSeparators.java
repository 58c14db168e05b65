package hdi.edi.parser;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The separators of an EDI file: element, segment terminator, component element and repetition.
 * X12 files declare them in the ISA segment; {@link IsaParser} reads them from there.
 */
@Getter
@ToString
@Accessors(fluent = true)
public class EdiSeparators {
    /** X12 defaults, used when there is no ISA segment. */
    public static final EdiSeparators DEFAULT_EDI_SEPARATORS = new EdiSeparators("*", "~", ":", "^");
    /** NCPDP telecom: field separator 1C, segment separator 1E, group separator 1D. */
    public static final EdiSeparators NCPDP_SEPARATORS = new EdiSeparators("\u001C", "\u001E", "\u001D", "\u001D");

    private final String elementSeparator;
    private final String segmentTerminator;
    private final String componentElementSeparator;
    private final String repetitionSeparator;
    /** Text already read from the input while looking for the ISA segment, when the input was shorter than an ISA. */
    @Setter
    private String ediBuf;

    public EdiSeparators(String elementSeparator, String segmentTerminator, String componentElementSeparator,
                         String repetitionSeparator) {
        this.elementSeparator = elementSeparator;
        this.segmentTerminator = segmentTerminator;
        this.componentElementSeparator = componentElementSeparator;
        this.repetitionSeparator = repetitionSeparator;
    }

    public EdiSeparators(EdiSeparators other) {
        this(other.elementSeparator, other.segmentTerminator, other.componentElementSeparator, other.repetitionSeparator);
    }
}
