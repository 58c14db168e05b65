/*
 * Checks and normalizes raw EDI text before full parsing, and reports the separators and the
 * segments that look malformed. X12 text is split on the segment terminator that the ISA header
 * gives. Each piece is trimmed, checked and rejoined one per line. NCPDP text is only trimmed and
 * has its separators replaced, with no per-line checks.
 */
package hdi.edi.parserhelper;

import hdi.edi.openedi.InputStandardType;
import hdi.edi.parser.EdiSeparators;
import hdi.edi.parser.InvalidEdiException;
import hdi.edi.parser.IsaParser;
import hdi.ncpdp.NcpdpUtils;
import hdi.util.Loggers;

import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdiPreParser implements EdiConst, Loggers {

    private static final Logger log = LoggerFactory.getLogger(EdiPreParser.class);

    public EdiPreParsingResults preParseEdi(String ediText) {
        return preParseEdi(ediText, InputStandardType.EDI);
    }

    /**
     * A null or any other type falls through to the exception.
     */
    public EdiPreParsingResults preParseEdi(String ediText, InputStandardType inputType) {
        if (inputType == InputStandardType.EDI) {
            return preParseX12Edi(ediText);
        } else if (inputType == InputStandardType.NCPDP) {
            return preParseNcpdp(ediText);
        } else
            throw new InvalidEdiException("Unknown input type: " + inputType);
    }

    private EdiPreParsingResults preParseNcpdp(String ediText) {
        EdiPreParsingResults results = new EdiPreParsingResults();
        results.ediSeparators(EdiSeparators.NCPDP_SEPARATORS);

        // Newlines are stripped before spaces, so "\n x \n" becomes "x", but in "x \n " the
        // trailing newline survives because a space follows it.
        ediText = StringUtils.strip(ediText, "\n");
        ediText = StringUtils.strip(ediText, " ");

        ediText = NcpdpUtils.replaceSeparatorsWithUnicodeIcons(ediText);

        return results.sanitizedEdiString(ediText);
    }

    private EdiPreParsingResults preParseX12Edi(String ediText) {
        EdiPreParsingResults results = new EdiPreParsingResults();

        EdiSeparators ediSeparators;
        try {
            ediSeparators = IsaParser.attemptToParseISA(new StringReader(ediText));
        } catch (InvalidEdiException invalidEdiException) {
            // Report the first ISA-length chunk of the text as the invalid line
            ParsedLine parsedLine = new ParsedLine(StringUtils.left(ediText,
                    IsaParser.ISA_V5_SAMPLE.length()), 0);
            parsedLine.addError(new ParsingError(invalidEdiException.getMessage()));
            results.invalidLines().add(parsedLine);
            results.sanitizedEdiString(ediText);
            return results;
        }

        int segmentCount = 0;
        // Empty tokens are kept, so a trailing terminator yields an empty final piece. That piece
        // becomes a blank line and is not counted.
        String[] segmentStrings = StringUtils.splitPreserveAllTokens(ediText, ediSeparators.segmentTerminator());

        StringBuilder buf = new StringBuilder();
        int lineCount = 0;
        for (String segStr : segmentStrings) {
            // lineCount is used as the line number but only advances on non-blank pieces, so blank
            // pieces share the next line's number.
            ParsedLine parsedLine = parseEdiLine(lineCount, segStr, ediSeparators);

            String ediLine = parsedLine.line();
            // A blank line leaves the buffer ending in '\n', so consecutive blanks never produce
            // empty lines in the output.
            if (!buf.isEmpty() && buf.charAt(buf.length()-1) != '\n') {  // Separate lines with a newline
                buf.append("\n");
            }
            buf.append(ediLine);

            // Collect lines with errors, count the valid segments
            if (StringUtils.isNotBlank(ediLine)) {
                if (!parsedLine.parsingErrors().isEmpty()) {
                    results.invalidLines().add(parsedLine);
                } else {
                    segmentCount++;
                }
                lineCount++;
            }
        }

        // Check if there are way too many errors. We may be dealing with some file
        // that isn't an X12 file at all.
        if (!results.invalidLines().isEmpty() && lineCount / results.invalidLines().size() < 3) {
            ParsedLine parsedLine = results.invalidLines().get(0);
            // The message is placed first on the first invalid line, and the other errors stay
            // behind it.
            parsedLine.parsingErrors().add(0, new ParsingError("Too many EDI parsing errors, make sure your file is a text file in X12 EDI format"));

            // Clear all the lines, since we're not sure if there's any EDI here
            buf = new StringBuilder();
        }

        return results.sanitizedEdiString(StringUtils.strip(buf.toString()))
                .segmentCount(segmentCount).ediSeparators(ediSeparators);
    }

    /**
     * With no element separator, substringBefore returns the whole line as the segment ID, so such
     * a line usually also fails the length check.
     */
    private ParsedLine parseEdiLine(int lineNumber, String ediLine, EdiSeparators ediSeparators) {
        ediLine = StringUtils.stripToEmpty(ediLine);
        ParsedLine parsedLine = new ParsedLine(ediLine, lineNumber);

        if (StringUtils.isNotEmpty(ediLine)) {
            String eltSep = ediSeparators.elementSeparator();
            if (!StringUtils.contains(ediLine, eltSep))
                ediConsoleLogger.warn("This line does not contain the EDI element separator '{}'", eltSep);
            String segName = StringUtils.substringBefore(ediLine, eltSep);
            if (StringUtils.isBlank(segName)) {
                parsedLine.addError("Line without a segment ID");
            } else {
                if (segName.length() > 3) {
                    parsedLine.addError("Segment ID is too long: '%s'", segName);
                }
                String firstChar = StringUtils.left(ediLine, 1);
                // The first character of the line is also the first of the segment ID. The else
                // means the alphanumeric check runs only when the ID starts with a letter.
                if (!StringUtils.isAlpha(firstChar)) {
                    parsedLine.addError("Segment ID does not start with a letter: '%s'", segName);
                } else if (!StringUtils.isAlphanumeric(segName)) {
                    parsedLine.addError("Segment ID can contain only letters and digits: '%s'", segName);
                }
            }
            // The length is measured after trimming and before any terminator is appended.
            if (ediLine.length() > 3000) {
                parsedLine.addError("Line is too long");
            }
            // Only non-empty lines get a terminator, so blank pieces stay empty and are skipped by
            // the caller's blank checks.
            if (!ediLine.endsWith(ediSeparators.segmentTerminator())) {
                parsedLine.appendToLine(ediSeparators.segmentTerminator());
            }
        }
        return parsedLine;
    }
}
