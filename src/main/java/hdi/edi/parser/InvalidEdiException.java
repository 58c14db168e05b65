package hdi.edi.parser;

/**
 * Thrown when the input is not valid EDI, e.g. a malformed ISA segment or an unknown input type.
 */
public class InvalidEdiException extends EdiParserException {
    public InvalidEdiException(String msg, Object... args) {
        super(msg, args);
    }
}
