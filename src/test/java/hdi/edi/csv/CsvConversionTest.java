/*
 * Checks CSV output of EDI conversion end to end. Each file-based test builds an EdiFileConverter
 * through csvConverter and runs convertFiles on a sample EDI file or directory. It then reads the
 * CSV back with readCsv and compares named columns either with values pulled from the EDI text by
 * elements or with literal lists. With split schemas, claim or payment fields go to the named file
 * and service lines go to a sibling file with "-Lines" added to the base name; single-file schemas
 * write both into one file. The last test drives CsvConverter, CsvOutputMgr and JsonToCsvConverter
 * directly, with no files at all.
 */
package hdi.edi.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hdi.edi.cli.CliMain;
import hdi.edi.cli.EdiFileConverter;
import hdi.edi.cli.NameAndWriter;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.parser.EdiParser;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSV as CliMain.call() asks for it: split, chunked, with the schema name it picks and the config
 * file found in ./conf.
 */
class CsvConversionTest {
    /**
     * Relative paths resolve against the working directory, so these tests must run from the
     * project root to find the samples.
     */
    static final File EDI_DIR = new File("src/test/resources/edi");
    static final File PROF_FILE = new File(EDI_DIR, "837P_claims.edi");
    static final File PAYMENT_FILE = new File(EDI_DIR, "835_payments.edi");

    /**
     * JUnit fills this field with a fresh directory for each test, so the output files of one test
     * never show up in another.
     */
    @TempDir
    Path tempDir;

    /**
     * Shared set-up for every file-based test: split mode on, progress output off, and the given
     * schema name and config path; a null configFile leaves the schema file choice to the
     * converter.
     */
    private static EdiFileConverter csvConverter(String schemaName, String configFile) {
        EdiFileConverter converter = new EdiFileConverter(CliMain.DEFAULT_CHUNK_SIZE_SPLIT, false, false, true);
        converter.csvConversionSchemaName(schemaName).csvConversionSchemaFileName(configFile);
        return converter.isSplitMode(true).isShowProgress(false);
    }

    /** Rows of a CSV file, split into cells; every row must have as many cells as the header. */
    private static List<List<String>> readCsv(String csv) {
        // The column-count check runs on the raw text before splitting, and the whole CSV is the
        // failure message so a ragged file is shown in full.
        var counts = new LineColumnCounter().count(csv);
        assertFalse(counts.isColCountDifferent(), csv);
        List<List<String>> rows = new ArrayList<>();
        // The limit of -1 keeps trailing empty cells, so a row ending in ",," still has as many
        // cells as the header and column() never indexes past its end. Blank lines are dropped.
        // The split ignores CSV quoting, so a quoted comma would break a row into extra cells.
        csv.lines().filter(line -> !line.isEmpty()).forEach(line -> rows.add(Arrays.asList(line.split(",", -1))));
        return rows;
    }

    /**
     * Reads the file with Files.readString, which decodes it as UTF-8, and applies the same
     * column-count check.
     */
    private static List<List<String>> readCsv(File file) throws Exception {
        return readCsv(Files.readString(file.toPath()));
    }

    /**
     * Finds the header index once and returns that cell from every row after the header; a file
     * with only a header gives an empty list.
     */
    private static List<String> column(List<List<String>> rows, String name) {
        int i = rows.get(0).indexOf(name);
        assertTrue(i >= 0, name + " not in the header");
        return rows.subList(1, rows.size()).stream().map(row -> row.get(i)).toList();
    }

    /** An element of each segment of the type, read from the EDI file itself. */
    static List<String> elements(File ediFile, String segType, int index) throws Exception {
        // The MULTILINE anchor only matches segments that start a line. Group 1 takes everything
        // after the tag up to the terminator and begins with a star. The tag is put into the
        // pattern unescaped, so it must hold no regex metacharacters.
        Matcher matcher = Pattern.compile("^" + segType + "((\\*[^*~]*)*)~", Pattern.MULTILINE)
                .matcher(Files.readString(ediFile.toPath()));
        List<String> values = new ArrayList<>();
        while (matcher.find()) {
            // Because group 1 starts with '*', index 0 of the split is the empty text before it,
            // so index n is element n. For "CLM*A*70~", group 1 is "*A*70", the split gives ["",
            // "A", "70"], and index 2 is "70".
            values.add(matcher.group(1).split("\\*", -1)[index]);
        }
        return values;
    }

    @Test
    void defaultSchemaToFileWritesMainAndLines() throws Exception {
        File outFile = tempDir.resolve("claims.csv").toFile();
        // Passing null as the pattern converts the single file; the output writer is null because
        // the results go to outFile.
        csvConverter("default", null).convertFiles(PROF_FILE, null, false, outFile, null);

        List<List<String>> claims = readCsv(outFile);
        // Expected values come from the CLM segments of the same EDI file, so the test follows the
        // sample rather than copied numbers.
        assertEquals(elements(PROF_FILE, "CLM", 1), column(claims, "PatientControlNumber"));
        assertEquals(elements(PROF_FILE, "CLM", 2), column(claims, "ChargeAmount"));
        assertEquals(List.of("RIVERSIDE FAMILY CLINIC", "RIVERSIDE FAMILY CLINIC", "RIVERSIDE FAMILY CLINIC"),
                column(claims, "BillingProviderLastNameOrOrgName"));
        assertEquals(List.of("KEY INSURANCE COMPANY", "KEY INSURANCE COMPANY", "KEY INSURANCE COMPANY"),
                column(claims, "SubscriberPayerName"));
        assertTrue(claims.get(0).contains("Diag12Code")); // as many diagnoses as an HI segment holds

        List<List<String>> lines = readCsv(tempDir.resolve("claims-Lines.csv").toFile());
        assertEquals(List.of("99213", "87070", "99000", "73610", "29515", "99213"), column(lines, "LineProcedureCode"));
        assertEquals(elements(PROF_FILE, "SV1", 2), column(lines, "LineChargeAmount"));
        assertTrue(lines.get(0).containsAll(List.of("LineProcedureModifier4Code", "LineDiagPointer4")));
        // Each line row repeats its claim's patient control number: three lines for the first
        // claim, two for the second and one for the third.
        assertEquals(List.of("26463774", "26463774", "26463774", "PCN20002", "PCN20002", "PCN20003"), column(lines, "PatientControlNumber"));
        // Cell 0 is compared, so Id must be the first column in both files.
        assertEquals(claims.get(1).get(0), lines.get(1).get(0)); // lines carry the Id of their claim
    }

    @Test
    void paymentsToFileWithLines() throws Exception {
        File outFile = tempDir.resolve("payments.csv").toFile();
        csvConverter("default", null).convertFiles(PAYMENT_FILE, null, false, outFile, null);

        List<List<String>> payments = readCsv(outFile);
        // CLP elements 7 and 4 are read from the sample, one per payment, in file order.
        assertEquals(elements(PAYMENT_FILE, "CLP", 7), column(payments, "PayerControlNumber"));
        assertEquals(elements(PAYMENT_FILE, "CLP", 4), column(payments, "PaymentAmount"));
        // Only the first payment has this identifier; the other two come out as empty cells, which
        // readCsv keeps.
        assertEquals(List.of("GRP12345", "", ""), column(payments, "OtherClaimRelatedId1Identification"));
        List<List<String>> lines = readCsv(tempDir.resolve("payments-Lines.csv").toFile());
        // the payment without service lines keeps a blank line row
        assertEquals(List.of("30", "10", "10", "50", "32.5", ""), column(lines, "LinePaidAmount"));
        // Line rows carry the payer control number of their payment, including the blank row of
        // the third payment.
        assertEquals(List.of("94060555410000", "94060555410000", "94060555410000", "94060555410001", "94060555410001",
                "94060555410002"), column(lines, "PayerControlNumber"));
    }

    @Test
    void paymentLineWithRevenueCodeOnlyKeepsItsColumns() throws Exception {
        File ediFile = tempDir.resolve("revenue.edi").toFile();
        // Rewrites one SVC composite in a temporary copy, changing its qualifier from HC to NU, so
        // that line carries a revenue code instead of a procedure code.
        FileUtils.writeStringToFile(ediFile, FileUtils.readFileToString(PAYMENT_FILE, "UTF-8")
                .replace("SVC*HC:99000*15*10**1~", "SVC*NU:0450*15*10**1~"), "UTF-8");
        File outFile = tempDir.resolve("revenue.csv").toFile();
        csvConverter("default", null).convertFiles(ediFile, null, false, outFile, null);

        List<List<String>> lines = readCsv(tempDir.resolve("revenue-Lines.csv").toFile());
        // Only the third line gets the revenue code. The next assertion shows the same code in
        // LineProcedureCode, and the charge of 15 stays in place.
        assertEquals(List.of("", "", "0450", "", "", ""), column(lines, "LineRevenueCode"));
        assertEquals(List.of("99213", "87070", "0450", "73610", "29515", ""), column(lines, "LineProcedureCode"));
        assertEquals("15", column(lines, "LineChargeAmount").get(2));
    }

    @Test
    void lineInitialTreatmentDateIsExported() throws Exception {
        File ediFile = tempDir.resolve("treatment.edi").toFile();
        // String.replace changes every match, and only the sixth line gets a date, so this DTP
        // text occurs once in the sample; the added DTP follows the line's service date.
        FileUtils.writeStringToFile(ediFile, FileUtils.readFileToString(PROF_FILE, "UTF-8")
                .replace("DTP*472*D8*20240112~", "DTP*472*D8*20240112~\nDTP*454*D8*20240101~"), "UTF-8");
        File outFile = tempDir.resolve("treatment.csv").toFile();
        csvConverter("default", null).convertFiles(ediFile, null, false, outFile, null);

        List<List<String>> lines = readCsv(tempDir.resolve("treatment-Lines.csv").toFile());
        // The D8 date 20240101 is written in ISO form as 2024-01-01.
        assertEquals(List.of("", "", "", "", "", "2024-01-01"), column(lines, "LineInitialTreatmentDate"));
    }

    @Test
    void singleCsvRepeatsHeaderOnFirstLineRow() throws Exception {
        File outFile = tempDir.resolve("single.csv").toFile();
        // Uses the institutional sample with the single-file schema, so no "-Lines" file may be
        // written.
        csvConverter(ConversionSchema.SINGLE_FILE_SCHEMA_NAME, null).convertFiles(new File(EDI_DIR, "837I_claims.edi"), null, false, outFile, null);

        assertFalse(tempDir.resolve("single-Lines.csv").toFile().exists());
        List<List<String>> rows = readCsv(outFile);
        assertEquals(List.of("PCN30001", "PCN30001", "PCN30002", "PCN30002"), column(rows, "PatientControlNumber"));
        // Claim-level cells are filled only on the first row of each claim: 1250 and 480 appear,
        // and each second line row is blank.
        assertEquals(List.of("1250", "", "480", ""), column(rows, "ChargeAmount"));
        assertEquals(List.of("80053", "99284", "72100", "99213"), column(rows, "LineProcedureCode"));
    }

    @Test
    void standardOutGetsSingleFileSchema() throws Exception {
        // NameAndWriter sends the CSV to the StringWriter; the output file argument is null, so
        // nothing is written to disk.
        StringWriter out = new StringWriter();
        // CliMain's schema for standard out
        csvConverter("lines-with-header-repeat-first-row", null).convertFiles(new File(EDI_DIR, "837D_claims.edi"), null, false, null, new NameAndWriter("stdout", out));

        List<List<String>> rows = readCsv(out.toString());
        assertEquals(List.of("D0120", "D2391", "D1110", "D0274", "D0330"), column(rows, "LineProcedureCode"));
        // Billing provider name is filled only on each claim's first line row, which shows claims
        // of two and three lines.
        assertEquals(List.of("SMILE DENTAL GROUP", "", "SMILE DENTAL GROUP", "", ""), column(rows, "BillingProviderLastNameOrOrgName"));
    }

    @Test
    void schemaNamesPickColumnsAndFiles() throws Exception {
        File headerOnly = tempDir.resolve("header.csv").toFile();
        // The header-only schema writes no lines file and no column whose name starts with "Line".
        csvConverter("header-only", null).convertFiles(PAYMENT_FILE, null, false, headerOnly, null);
        assertFalse(tempDir.resolve("header-Lines.csv").toFile().exists());
        List<List<String>> payments = readCsv(headerOnly);
        assertEquals(List.of("PRIMARY", "PRIMARY", "DENIED"), column(payments, "ClaimStatus"));
        assertFalse(payments.get(0).stream().anyMatch(name -> name.startsWith("Line")));

        File keyFields = tempDir.resolve("keys.csv").toFile();
        // Key-fields output is checked by exact header order in both files, with Id first in each.
        csvConverter("key-fields", null).convertFiles(PROF_FILE, null, false, keyFields, null);
        assertEquals(List.of("Id", "PatientControlNumber", "ChargeAmount", "BillingProviderIdentifier", "SubscriberIdentifier",
                "ServiceDateFrom", "ServiceDateTo"), readCsv(keyFields).get(0));
        assertEquals(List.of("Id", "PatientControlNumber", "LineControlNumber", "LineProcedureCode", "LineChargeAmount",
                "LineServiceDateFrom"), readCsv(tempDir.resolve("keys-Lines.csv").toFile()).get(0));
    }

    @Test
    void otherConfigFileInJson() throws Exception {
        File config = tempDir.resolve("my_csv.json").toFile();
        // Inline JSON config with one schema "claims" that keeps two fields and turns off output
        // of the Lines list.
        Files.writeString(config.toPath(), """
                [{"name": "claims", "transactionTypes": ["PROF"], "includedFields": ["PatientControlNumber", "ChargeAmount"],
                  "listSchemas": [{"names": ["Lines"], "output": false}]}]""");
        StringWriter out = new StringWriter();
        csvConverter("claims", config.getPath()).convertFiles(new File(EDI_DIR, "837I_claims.edi"), null, false, null, new NameAndWriter("stdout", out));
        // With Lines turned off, stdout holds only the header and one row per claim.
        assertEquals(List.of(List.of("PatientControlNumber", "ChargeAmount"), List.of("PCN30001", "1250"), List.of("PCN30002", "480")),
                readCsv(out.toString()));
    }

    @Test
    void directoryOfInputsIntoOutputDir() throws Exception {
        // Copies both samples into one input directory; the "*.edi" pattern selects both.
        File inDir = tempDir.resolve("in").toFile();
        FileUtils.copyFile(PROF_FILE, new File(inDir, "prof.edi"));
        FileUtils.copyFile(PAYMENT_FILE, new File(inDir, "pay.edi"));
        File outDir = tempDir.resolve("out").toFile();
        csvConverter("default", null).convertFiles(inDir, "*.edi", false, outDir, null);

        assertEquals(elements(PROF_FILE, "CLM", 1), column(readCsv(new File(outDir, "prof.csv")), "PatientControlNumber"));
        // Seven rows are the header plus six service lines; each output keeps its input's base
        // name inside outDir.
        assertEquals(7, readCsv(new File(outDir, "prof-Lines.csv")).size());
        assertEquals(elements(PAYMENT_FILE, "CLP", 1), column(readCsv(new File(outDir, "pay.csv")), "PatientControlNumber"));
        assertEquals(7, readCsv(new File(outDir, "pay-Lines.csv")).size());
    }

    @Test
    void missingSchemaOrConfigIsClearError() {
        File outFile = tempDir.resolve("x.csv").toFile();
        // An unknown schema name fails with CsvConversionException, and the message names the
        // schema.
        var e = assertThrows(CsvConversionException.class,
                () -> csvConverter("no-such-schema", null).convertFiles(PROF_FILE, null, false, outFile, null));
        assertTrue(e.getMessage().startsWith("CSV conversion schema 'no-such-schema' is not defined in "), e.getMessage());

        // A config path that does not exist fails with a message naming the path.
        e = assertThrows(CsvConversionException.class,
                () -> csvConverter("default", "missing.yaml").convertFiles(PROF_FILE, null, false, outFile, null));
        assertTrue(e.getMessage().matches("CSV conversion schema file .*missing.yaml does not exist"), e.getMessage());
        // Neither failure creates the output file, so schema loading is checked before any
        // writing.
        assertFalse(outFile.exists());
    }

    @Test
    void convertersOnStrings() throws Exception {
        // Loads the schemas without a converter and picks the key-fields schema for professional
        // claims.
        ConversionSchema schema = SchemaHolder.loadSchemas().findSchema(NamedSchema.KEY_FIELDS.schemaName(), TransactionType.PROF);
        CsvOutputMgr outputMgr = CsvOutputMgr.createForStrings(schema);
        new CsvConverter(schema, outputMgr).convert(new EdiParser(new File(EDI_DIR, "837I_claims.edi")).parse837(-1));
        List<String> outputs = outputMgr.getStringOutputs();
        assertEquals(2, outputs.size());
        // String outputs come in the order of getListNamesForOutput, so the lines CSV is found by
        // the position of LINE_LIST_NAME.
        String lines = outputs.get(schema.getListNamesForOutput().indexOf(ConversionSchema.LINE_LIST_NAME));
        assertEquals(List.of("80053", "99284", "72100", "99213"), column(readCsv(lines), "LineProcedureCode"));

        String json = "{\"id\": \"C1\", \"patientControlNumber\": \"P1\", \"chargeAmount\": 12.5}";
        // The JSON uses camelCase field names, and rootValues gives them in schema column order:
        // Id, then PatientControlNumber, then ChargeAmount.
        var results = new JsonToCsvConverter(schema).convertJson((ObjectNode) new ObjectMapper().readTree(json));
        // 12.5 is compared as a Double, so the amount stays a number rather than being turned into
        // text.
        assertEquals(List.of("C1", "P1", 12.5), results.rootValues());
    }
}
