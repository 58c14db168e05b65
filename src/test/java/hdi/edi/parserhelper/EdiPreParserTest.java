/*
 * Runs EdiPreParser on raw EDI text. It checks the segment count, the four separators and the
 * sanitized text, which holds one segment per line. Separators come from the ISA segment, so a
 * file that uses other characters still splits correctly. Lines that are not valid segments are
 * returned as invalid lines with their errors rather than stopping the pass.
 */
package hdi.edi.parserhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class EdiPreParserTest {
    private final EdiPreParser preParser = new EdiPreParser();

    /**
     * Loads a sample from the classpath. requireNonNull makes a missing resource fail here instead
     * of inside IOUtils.
     */
    static String readEdi(String name) throws IOException {
        return IOUtils.toString(Objects.requireNonNull(EdiPreParserTest.class.getResourceAsStream("/edi/" + name)),
                StandardCharsets.UTF_8);
    }

    @Test
    void preParseEdiGivesLinesCountAndSeparators() throws IOException {
        EdiPreParsingResults results = preParser.preParseEdi(readEdi("837P_claims.edi"));

        assertEquals(82, results.segmentCount());
        assertTrue(results.invalidLines().isEmpty());
        assertEquals("*", results.ediSeparators().elementSeparator());
        assertEquals("~", results.ediSeparators().segmentTerminator());
        assertEquals(":", results.ediSeparators().componentElementSeparator());
        assertEquals("^", results.ediSeparators().repetitionSeparator());
        List<String> lines = results.sanitizedEdiString().lines().toList();
        assertEquals(82, lines.size());
        assertEquals("ST*837*0001*005010X222A1~", lines.get(2));
        assertEquals("IEA*1*000000101~", lines.get(81));
    }

    @Test
    void separatorsAreTakenFromIsa() {
        // This ISA uses '|' between elements, '}' as repetition separator, '>' as component
        // separator and '!' as terminator. It is all on one line, yet the sanitized text still
        // splits after each '!'.
        String edi = "ISA|00|          |00|          |ZZ|SUBMITTER01    |ZZ|RECEIVER01     |240115|1230|}|00501|000000101|0|P|>!"
                + "GS|HC|SUBMITTER01|RECEIVER01|20240115|1230|101|X|005010X222A1!ST|837|0001!SE|2|0001!";

        EdiPreParsingResults results = preParser.preParseEdi(edi);

        assertEquals("|", results.ediSeparators().elementSeparator());
        assertEquals("!", results.ediSeparators().segmentTerminator());
        assertEquals(">", results.ediSeparators().componentElementSeparator());
        assertEquals("}", results.ediSeparators().repetitionSeparator());
        assertEquals(4, results.segmentCount());
        assertEquals("GS|HC|SUBMITTER01|RECEIVER01|20240115|1230|101|X|005010X222A1!", results.sanitizedEdiString().lines().toList().get(1));
    }

    @Test
    void linesThatAreNotSegmentsComeBackAsInvalidLines() throws IOException {
        // Two bad lines are inserted before the second claim's CLM. The count stays 82, so invalid
        // lines are not counted as segments. The first bad line breaks two rules and gets two
        // errors; '1X' gets one error for its leading digit.
        String edi = readEdi("837P_claims.edi").replace("CLM*26463774", "THIS IS NOT EDI~\n1X*99~\nCLM*26463774");

        EdiPreParsingResults results = preParser.preParseEdi(edi);

        assertEquals(82, results.segmentCount());
        assertEquals(2, results.invalidLines().size());
        ParsedLine notEdi = results.invalidLines().get(0);
        assertEquals("THIS IS NOT EDI~", notEdi.line());
        assertEquals(List.of("Segment ID is too long: 'THIS IS NOT EDI'",
                        "Segment ID can contain only letters and digits: 'THIS IS NOT EDI'"),
                notEdi.parsingErrors().stream().map(ParsingError::error).toList());
        assertEquals("Segment ID does not start with a letter: '1X'",
                results.invalidLines().get(1).parsingErrors().get(0).error());
    }

    @Test
    void malformedIsaComesBackAsInvalidLine() {
        String edi = "ISA*00*          *00*          *ZZ*SUBMITTER01    *ZZ*RECEIVER01     *240115*1230*^~\n"
                + "GS*HC*SUBMITTER01*RECEIVER01*20240115*1230*101*X*005010X222A1~\nST*837*0001~\nSE*2*0001~";

        EdiPreParsingResults results = preParser.preParseEdi(edi);

        assertEquals(1, results.invalidLines().size());
        ParsedLine isaLine = results.invalidLines().get(0);
        assertEquals(0, isaLine.lineNumber());
        assertTrue(isaLine.line().startsWith("ISA*00*"));
        assertTrue(isaLine.parsingErrors().get(0).error().startsWith("Unable to parse 'ISA' segment, expected 16 elements"),
                isaLine.parsingErrors().get(0).error());
        assertEquals(edi, results.sanitizedEdiString());
    }
}
