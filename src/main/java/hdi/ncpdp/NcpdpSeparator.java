package hdi.ncpdp;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The control characters that separate the parts of a NCPDP stream. Each one also has a printable form, the Unicode control picture of
 * the control char, so that a NCPDP text can be shown to people and still be parsed.
 * START_OF_FILE and END_OF_FILE are not chars in the stream: the parser reports them when it meets the first text or the end of input.
 */
@Getter
@Accessors(fluent = true)
public enum NcpdpSeparator
{
    SEGMENT('\u001E', "segment"),
    FIELD('\u001C', "field"),
    GROUP('\u001D', "group"),
    START_OF_HEADER_OR_TRAN('\u0002', "start of text"),
    END_OF_HEADER_OR_TRAN('\u0003', "end of text"),
    START_OF_FILE((char) 0, "start of file"),
    END_OF_FILE((char) 0, "end of file");

    /** The separators that are chars in the stream. */
    public static final List<NcpdpSeparator> realSeparators = List.of(SEGMENT, FIELD, GROUP, START_OF_HEADER_OR_TRAN, END_OF_HEADER_OR_TRAN);

    /** The control char. */
    private final char ch;
    /** The Unicode control picture of the control char, e.g. U+241E for 1E. */
    private final char printableCh;
    private final String desc;

    NcpdpSeparator(char ch, String desc)
    {
        this.ch = ch;
        this.printableCh = ch == 0 ? 0 : (char) ('\u2400' + ch);
        this.desc = desc;
    }
}
