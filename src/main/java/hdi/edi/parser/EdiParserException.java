/*
 * Exception for EDI parse failures that can carry the offending input lines, each wrapped as a
 * ParsedLine carrying this exception's message as its error.
 */
package hdi.edi.parser;

import hdi.GeneralException;
import hdi.edi.parserhelper.ParsedLine;
import hdi.edi.parserhelper.ParsingError;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EdiParserException extends GeneralException {
    private List<ParsedLine> invalidLines;

    public EdiParserException(String msg, Object... args) {
        super(msg, args);
    }

    public EdiParserException(Throwable e) {
        super(e);
    }

    public EdiParserException(String msg, Throwable e, Object... args) {
        super(msg, e, args);
    }

    public void addInvalidLine(String line) {
        if (invalidLines == null) invalidLines = new ArrayList<>();
        // Keeps at most the first 1000 characters of the line, and passes -1 as the ParsedLine's
        // second argument.
        ParsedLine parsedLine = new ParsedLine(StringUtils.left(line, 1000), -1);
        parsedLine.addError(new ParsingError(getMessage()));
        invalidLines.add(parsedLine);
    }

    public EdiParserException invalidLines(List<ParsedLine> invalidLines) {
        // Replaces any lines already added rather than merging, and returns this for chaining.
        this.invalidLines = invalidLines;
        return this;
    }

    public List<ParsedLine> invalidLines() {
        // Stays null until a line is added or a list is set.
        return this.invalidLines;
    }

    public String toString() {
        // Prints only the invalid lines, not the message.
        return "EdiParserException(invalidLines=" + this.invalidLines() + ")";
    }
}
