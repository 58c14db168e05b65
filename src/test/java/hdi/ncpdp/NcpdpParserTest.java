package hdi.ncpdp;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.codeent.CodeEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.openedi.InputStandardType;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parserhelper.EdiPreParser;
import hdi.model.enumtype.DrugIdentificationType;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NcpdpParserTest
{
    private static final File TELECOM_FILE = new File("src/test/resources/ncpdp/b1_telecom.dat");
    private static final File BATCH_FILE = new File("src/test/resources/ncpdp/b1_batch.dat");

    private final NcpdpParser parser = new NcpdpParser();

    @Test
    void parseAllTelecomRequest()
    {
        NcpdpParsingResults results = parser.parseAll(new FileInfo(TELECOM_FILE), -1);

        assertEquals(1, results.transactions().size());
        NcpdpTransaction tran = results.transactions().get(0);
        NcpdpSegment header = tran.detailHeader();
        assertEquals("610279", header.findFieldVal("bin_number"));
        assertEquals("B1", header.findFieldVal("transaction_code"));
        assertEquals("1245319599", header.findFieldVal("service_provider_id"));
        assertEquals(LocalDate.of(2024, 1, 15), header.findFieldVal("date_of_service"));

        List<String> segIds = tran.segs().stream().map(NcpdpSegment::id).toList();
        assertEquals(List.of("AM04", "AM01", "AM07", "AM03", "AM11"), segIds);
        assertEquals("XQB987654321", tran.segs().get(0).findFieldVal("cardholder_id"));
        assertEquals(LocalDate.of(1970, 3, 12), tran.segs().get(1).findFieldVal("date_of_birth"));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) tran.segs().get(2).findFieldVal("quantity_dispensed")));
        assertEquals(0, new BigDecimal("12.50").compareTo((BigDecimal) tran.segs().get(4).findFieldVal("ingredient_cost_submitted")));
    }

    @Test
    void telecomHeaderColumnsStayInPlace() throws Exception
    {
        // leading whitespace, and a processor control number that holds the detail header id "G1"
        String telecom = "\r\n " + Files.readString(TELECOM_FILE.toPath()).replace("PCS       ", "G1PCS     ");
        NcpdpSegment header = parser.parseAll(new FileInfo(telecom), -1).transactions().get(0).detailHeader();
        assertEquals("610279", header.findFieldVal("bin_number"));
        assertEquals("B1", header.findFieldVal("transaction_code"));
        assertEquals("G1PCS", header.findFieldVal("processor_control_number"));
        assertEquals(LocalDate.of(2024, 1, 15), header.findFieldVal("date_of_service"));
    }

    @Test
    void parseAllBatchFile() throws Exception
    {
        NcpdpParsingResults results = parser.parseAll(new FileInfo(BATCH_FILE), -1);

        assertTrue(results.header().str().startsWith("00TPHARMACY0001"));
        List<NcpdpTransaction> trans = results.transactions();
        assertEquals(3, trans.size());
        assertEquals("0000000002", trans.get(1).detailHeader().findFieldVal("transaction_reference_number"));
        assertEquals("610279", trans.get(1).detailHeader().findFieldVal("bin_number"));
        assertEquals("XQB123450001", trans.get(1).segs().get(0).findFieldVal("cardholder_id"));
        assertEquals("01", trans.get(2).segs().get(4).findFieldVal("basis_of_cost_determination"));

        // a control header closed by the start of the first detail header, with no end of text
        String noEndOfText = Files.readString(BATCH_FILE.toPath()).replaceFirst("\u0003", "");
        trans = parser.parseAll(new FileInfo(noEndOfText), -1).transactions();
        assertEquals(3, trans.size());
        assertEquals("0000000001", trans.get(0).detailHeader().findFieldVal("transaction_reference_number"));
    }

    @Test
    void parseAllStopsAfterRequestedTransactions()
    {
        assertEquals(2, parser.parseAll(new FileInfo(BATCH_FILE), 2).transactions().size());
    }

    @Test
    void parseAsEdiCollectsNdc()
    {
        EdiParsingResults results = parser.parseAsEdi(new FileInfo(TELECOM_FILE), -1);

        EdiSeg tranSeg = results.segs().get(0);
        assertEquals(5, tranSeg.childSegs().size());
        Elt ndcElt = tranSeg.childSegs().get(2).eltSet().eltByName("product_service_id");
        assertEquals("00093715301", ndcElt.codeEntity().code());
        CodeEntity ndc = results.codeEntityHolder().findBy(DrugIdentificationType.NDC, "00093715301");
        assertEquals(DrugIdentificationType.NDC, ndc.subType());
    }

    @Test
    void parseAsJson()
    {
        JsonNode json = parser.parseAsJson(new FileInfo(BATCH_FILE), -1);

        assertEquals(3, json.size());
        JsonNode tran = json.get(2);
        assertEquals("610279", tran.path("bin_number").asText());
        assertEquals("XQB555000777", tran.path("insurance").path("cardholder_id").asText());
        assertEquals("00071015523", tran.path("claim").path("product_service_id").asText());
        assertEquals(11.42, tran.path("pricing").path("gross_amount_due").asDouble());
    }

    @Test
    void preParseShowsSeparatorsAsIcons() throws Exception
    {
        String text = Files.readString(BATCH_FILE.toPath());
        String shown = new EdiPreParser().preParseEdi(text, InputStandardType.NCPDP).sanitizedEdiString();

        assertTrue(shown.startsWith("\u240200TPHARMACY0001"));
        assertTrue(shown.contains("\u241E\u241CAM04\u241CC2XQB987654321"));
        assertTrue(shown.contains("\u241D\u241E\u241CAM07"));
        assertFalse(shown.matches("(?s).*[\u0002\u0003\u001C\u001D\u001E].*"));
        // The printable text parses as the control chars do.
        assertEquals(3, parser.parseAll(new FileInfo(shown), -1).transactions().size());
    }

    @Test
    void textWithoutSeparatorsIsRejected()
    {
        assertThrows(EdiParserException.class, () -> parser.parseAll(new FileInfo("ISA*00*plain text"), -1));
    }
}
