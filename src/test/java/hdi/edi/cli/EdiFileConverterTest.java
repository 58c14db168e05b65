/*
 * Converts sample EDI files with EdiFileConverter and checks the output against values read from
 * the EDI text itself. Output goes either to a StringWriter wrapped in NameAndWriter, to one file,
 * or to a directory tree that mirrors the input under a temp folder. Tests cover whole
 * transactions as a JSON array, split claims and payments as JSON lines or indented JSON, results
 * that do not change with chunk size, file patterns, an unsplit 277 transaction and progress
 * messages.
 */
package hdi.edi.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Conversion as CliMain.call() sets it up: EdiFileConverter(chunkSize, isJsonLines, formatJson, isCsv).
 */
class EdiFileConverterTest {
    /**
     * The path is relative to the working directory, so the tests expect to run from the project
     * root.
     */
    static final File EDI_DIR = new File("src/test/resources/edi");
    static final ObjectMapper mapper = new ObjectMapper();

    @TempDir
    Path tempDir;

    static String convertToString(EdiFileConverter converter, File ediFile) {
        StringWriter writer = new StringWriter();
        // With progress off, nothing goes to System.err. The null pattern, false recursion and
        // null output file send every result to the writer.
        converter.isShowProgress(false);
        converter.convertFiles(ediFile, null, false, null, new NameAndWriter("test", writer));
        return writer.toString();
    }

    /** The first element of each segment of the type, read from the EDI file itself. */
    static List<String> firstElements(File ediFile, String segType) throws Exception {
        // MULTILINE lets "^" match at each line start, so this finds segments that begin a line.
        // The group stops at the next "*" or "~", so "CLM*PCN1001*150~" gives "PCN1001".
        Matcher matcher = Pattern.compile("^" + segType + "\\*([^*~]*)", Pattern.MULTILINE)
                .matcher(Files.readString(ediFile.toPath()));
        List<String> values = new ArrayList<>();
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    private static List<JsonNode> readJsonLines(String jsonLines) throws Exception {
        List<JsonNode> items = new ArrayList<>();
        // "\\R" matches any line break, so both "\n" and "\r\n" endings split correctly.
        for (String line : jsonLines.split("\\R")) {
            items.add(withoutIds(mapper.readTree(line)));
        }
        return items;
    }

    /** Ids are generated anew on each run. */
    private static JsonNode withoutIds(JsonNode node) {
        if (node instanceof ObjectNode objectNode) {
            // Both fields are removed at once; without this, output from two runs would never
            // compare equal.
            objectNode.remove(List.of("id", "transactionId"));
        }
        // forEach visits the values of objects and arrays, so ids are stripped at every depth.
        node.forEach(EdiFileConverterTest::withoutIds);
        return node;
    }

    @Test
    void transactionsToJsonArrayFromSegments() throws Exception {
        for (String name : List.of("837P_claims.edi", "837I_claims.edi", "837D_claims.edi", "835_payments.edi")) {
            File ediFile = new File(EDI_DIR, name);
            // Without split mode, each array element is a whole transaction, and each sample holds
            // exactly one.
            JsonNode json = mapper.readTree(convertToString(new EdiFileConverter(CliMain.DEFAULT_CHUNK_SIZE_TRAN, false, false, false), ediFile));
            assertEquals(1, json.size(), name);
            JsonNode tran = json.get(0);
            // ST01 is compared with the transaction code and SE01 with the segment count, both as
            // text.
            assertEquals(firstElements(ediFile, "ST").get(0), tran.at("/transaction_set_identifier_code/code").asText(), name);
            assertEquals(firstElements(ediFile, "SE").get(0), tran.at("/transaction_set_trailer/number_of_included_segments").asText(), name);
        }
        File profFile = new File(EDI_DIR, "837P_claims.edi");
        JsonNode prof = mapper.readTree(convertToString(new EdiFileConverter(5, false, false, false), profFile)).get(0);
        assertEquals("RIVERSIDE FAMILY CLINIC", prof.at("/loop_2000A/billing_provider_hierarchical_level/loop_2010AA/billing_provider_name/last_or_organization_name").asText());
        assertEquals("2024-01-15", prof.at("/beginning_of_hierarchical_transaction/transaction_set_creation_date").asText());
        // findValuesAsText collects every patient_control_number in document order, so this
        // compares the CLM01 values of all claims in file order.
        assertEquals(firstElements(profFile, "CLM"), prof.findValuesAsText("patient_control_number"));
    }

    @Test
    void indentedJsonToFile() throws Exception {
        File outFile = tempDir.resolve("out/claims.json").toFile();
        // Formatted JSON starts with "[ {" and indents by two spaces. Split mode writes claim
        // objects with camelCase fields.
        EdiFileConverter converter = new EdiFileConverter(CliMain.DEFAULT_CHUNK_SIZE_SPLIT, false, true, false);
        converter.isSplitMode(true);
        converter.isShowProgress(false);
        // The "out" folder does not exist yet, so the converter creates it.
        converter.convertFiles(new File(EDI_DIR, "837I_claims.edi"), null, false, outFile, null);
        String json = Files.readString(outFile.toPath());
        assertTrue(json.startsWith("[ {\n  \"objectType\" : \"CLAIM\","), json);
        List<String> pcns = new ArrayList<>();
        mapper.readTree(json).forEach(claim -> pcns.add(claim.get("patientControlNumber").asText()));
        assertEquals(firstElements(new File(EDI_DIR, "837I_claims.edi"), "CLM"), pcns);
    }

    @Test
    void claimsAndPaymentsAsJsonLinesSameForAnyChunkSize() throws Exception {
        for (String name : List.of("837P_claims.edi", "837I_claims.edi", "837D_claims.edi", "835_payments.edi")) {
            File ediFile = new File(EDI_DIR, name);
            // Chunk size 1 and the default must give equal items once ids are removed, so chunk
            // boundaries must not change the result.
            EdiFileConverter byOne = new EdiFileConverter(1, true, false, false);
            byOne.isSplitMode(true);
            EdiFileConverter byDefault = new EdiFileConverter(CliMain.DEFAULT_CHUNK_SIZE_SPLIT, true, false, false);
            byDefault.isSplitMode(true);
            List<JsonNode> items = readJsonLines(convertToString(byOne, ediFile));
            assertEquals(items, readJsonLines(convertToString(byDefault, ediFile)), name);

            List<String> ids = new ArrayList<>();
            items.forEach(item -> ids.add(item.get("patientControlNumber").asText()));
            // Payments take CLP01 and claims take CLM01, and both are read back as
            // patientControlNumber.
            assertEquals(firstElements(ediFile, name.startsWith("835") ? "CLP" : "CLM"), ids, name);
        }
        // isSplitMode returns the converter, so calls chain. Index 1 is the second payment.
        List<JsonNode> payments = readJsonLines(convertToString(new EdiFileConverter(1, true, false, false).isSplitMode(true), new File(EDI_DIR, "835_payments.edi")));
        assertEquals("94060555410001", payments.get(1).get("payerControlNumber").asText());
        assertEquals(2, payments.get(1).get("lines").size());
        assertEquals("82.5", payments.get(1).get("paymentAmount").asText());
    }

    @Test
    void directoryWithPatternsRecursiveIntoOutputDir() throws Exception {
        File inDir = tempDir.resolve("in").toFile();
        // The inputs are a top-level ".edi" file, a nested upper-case ".EDI" file and a nested
        // ".dat" file.
        FileUtils.copyFile(new File(EDI_DIR, "837P_claims.edi"), new File(inDir, "prof.edi"));
        FileUtils.copyFile(new File(EDI_DIR, "835_payments.edi"), new File(inDir, "sub/pay.EDI"));
        FileUtils.copyFile(new File(EDI_DIR, "837D_claims.edi"), new File(inDir, "sub/dental.dat"));
        File outDir = tempDir.resolve("out").toFile();

        EdiFileConverter converter = new EdiFileConverter(CliMain.DEFAULT_CHUNK_SIZE_SPLIT, true, false, false).isSplitMode(true);
        converter.convertFiles(inDir, "*.edi", true, outDir, null);

        // Each claim becomes one line of "prof.jsonl", named from the input with the extension
        // swapped.
        assertEquals(3, Files.readAllLines(new File(outDir, "prof.jsonl").toPath()).size());
        List<String> payments = Files.readAllLines(new File(outDir, "sub/pay.jsonl").toPath());
        // "pay.EDI" matched "*.edi", so pattern matching ignores case, and the "sub" folder is
        // mirrored in the output.
        assertEquals("94060555410000", mapper.readTree(payments.get(0)).get("payerControlNumber").asText());
        // "dental.dat" fails the pattern, so it gets no output.
        assertFalse(new File(outDir, "sub/dental.jsonl").exists());

        // A directory without patterns is rejected, and the message names the -p/--patterns
        // option.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> converter.convertFiles(inDir, null, true, outDir, null));
        assertTrue(e.getMessage().contains("-p/--patterns"), e.getMessage());
    }

    @Test
    void openEdiTransactionNotSplit() throws Exception {
        File ediFile = new File(EDI_DIR, "277_claim_status.edi");
        // The 277 is not split, so it comes out as one transaction on a single JSON line.
        String jsonLines = convertToString(new EdiFileConverter(CliMain.DEFAULT_CHUNK_SIZE_TRAN, true, false, false), ediFile);
        assertEquals(1, jsonLines.lines().count());
        JsonNode tran = mapper.readTree(jsonLines);
        assertEquals("277", tran.at("/transaction_set_identifier_code/code").asText());
        // Each level is an array, so "/0" picks the first entry at each step down to the
        // subscriber.
        JsonNode subscriber = tran.at("/information_source_level/0/information_receiver_level/0/service_provider_level/0/subscriber_level/0");
        assertEquals("W123456789", subscriber.at("/subscriber_name/identification_code").asText());
        JsonNode claimStatus = subscriber.at("/claim_status_tracking_number/0");
        assertEquals("PCN1001", claimStatus.at("/reference_identification").asText());
        assertEquals("PAYERCLM001", claimStatus.at("/payer_claim_control_number/reference_identification").asText());
        assertEquals(150.0, claimStatus.at("/claim_level_status_information/0/monetary_amount").asDouble());
        assertEquals("99213", claimStatus.at("/service_line_information/0/composite_medical_procedure_identifier/product_service_id").asText());
    }

    @Test
    void progressOnStandardErrorUnlessSuppressed() {
        // System.err is swapped for a buffer to catch the progress text, and the finally block
        // puts the real stream back for later tests.
        PrintStream stdErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            File ediFile = new File(EDI_DIR, "835_payments.edi");
            EdiFileConverter converter = new EdiFileConverter(1, true, false, false).isSplitMode(true);
            StringWriter out = new StringWriter();
            converter.convertFiles(ediFile, null, false, null, new NameAndWriter("test", out));
            // Progress reports the three payments and the input file on System.err, never in the
            // writer.
            assertTrue(err.toString().contains("Converted 3 claim(s)/payment(s) from " + ediFile), err.toString());
            assertFalse(out.toString().contains("Converted"));

            // The buffer is cleared so that only the second run's output is checked.
            err.reset();
            converter.isShowProgress(false).convertFiles(ediFile, null, false, null, new NameAndWriter("test", out));
            assertFalse(err.toString().contains("Convert"), err.toString());
        } finally {
            System.setErr(stdErr);
        }
    }
}
