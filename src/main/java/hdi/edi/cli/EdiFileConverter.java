/*
 * Converts EDI files to one JSON array, JSON lines or CSV per input. convertFiles sets the input
 * files and output targets, and convertFile picks the parser mode and the writer for each file.
 * convertToJson and convertToCsv call parser.parse(chunkSize) over and over until the parser is
 * done or a pass yields nothing. The JSON mapper, the segment converter and the schema holder are
 * shared by all files of one call. The schema holder is only set by loadCsvSchemas at the start of
 * convertFiles, so initCsvConverter depends on that order. Progress messages go to stderr, which
 * keeps stdout free for output.
 */
package hdi.edi.cli;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hdi.edi.csv.ConversionSchema;
import hdi.edi.csv.CsvConversionContext;
import hdi.edi.csv.CsvConversionException;
import hdi.edi.csv.CsvConverter;
import hdi.edi.csv.SchemaHolder;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parserhelper.EdiSegJsonConverter;
import hdi.model.ClaimOrPayment;
import hdi.model.claim.Claim;
import hdi.util.GlobUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Converts EDI files to JSON, JSON lines or CSV, parsing each file chunk by chunk. Without split
 * mode every transaction becomes one JSON item; in split mode (always for CSV) every claim or
 * payment becomes one item.
 */
@Accessors(fluent = true)
public class EdiFileConverter {
    /**
     * Passed to every parser.parse call, so output is written pass by pass while the file is still
     * being parsed.
     */
    private final int chunkSize;
    private final boolean isJsonLines;
    private final boolean isCsv;

    @Setter private String csvConversionSchemaFileName;
    @Setter private String csvConversionSchemaName = ConversionSchema.DEFAULT_SCHEMA_NAME;
    @Setter private boolean isSplitMode;
    /**
     * On by default; progress goes to stderr, so it never mixes with output written to stdout.
     */
    @Setter private boolean isShowProgress = true;

    private final ObjectMapper jsonMapper;
    private final EdiSegJsonConverter segJsonConverter = new EdiSegJsonConverter();
    private SchemaHolder schemaHolder;

    public EdiFileConverter(int chunkSize, boolean isJsonLines, boolean isFormatJson, boolean isCsv) {
        this.chunkSize = chunkSize;
        this.isJsonLines = isJsonLines;
        this.isCsv = isCsv;
        // Dates are written as ISO strings instead of timestamps, and nulls are skipped. With
        // AUTO_CLOSE_TARGET off, closing a SequenceWriter leaves the caller's writer open.
        // Indentation is only applied to a JSON array, because JSON lines need one item per line.
        this.jsonMapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .configure(SerializationFeature.INDENT_OUTPUT, isFormatJson && !isJsonLines);
    }

    /**
     * Converts one EDI file, or the files of a directory that match the comma-separated glob
     * patterns (in its subdirectories too when recursive). The output goes to stdOut when it is
     * given, else to outFile; for a directory, or when outFile is a directory, outFile is the
     * directory that gets one output per input, named after the input.
     */
    @SneakyThrows(IOException.class)
    public void convertFiles(File fileOrDir, String patterns, boolean isRecursive, File outFile, NameAndWriter stdOut) {
        if (isCsv) {
            // Loading the schemas before any file is read means an unknown schema name fails
            // before any output is written.
            loadCsvSchemas();
        }
        if (fileOrDir.isDirectory()) {
            if (StringUtils.isBlank(patterns)) {
                throw new IllegalArgumentException(String.format(
                        "%s is a directory: give the patterns of the files to convert with -p/--patterns, e.g. -p '*.edi'", fileOrDir));
            }
            for (File ediFile : findFiles(fileOrDir, patterns, isRecursive)) {
                File out = null;
                if (stdOut == null) {
                    // Keeps the subdirectory layout under outFile, e.g. in/a/b.edi from directory
                    // in with outFile out gives out/a/b.json.
                    String relativePath = fileOrDir.toPath().relativize(ediFile.toPath()).toString();
                    out = new File(outFile, FilenameUtils.removeExtension(relativePath) + outputExtension());
                }
                convertFile(ediFile, out, stdOut);
            }
        } else {
            // outFile is ignored when writing to stdOut; an existing directory gets an output
            // named after the input's base name, e.g. claims.edi gives outFile/claims.csv in CSV
            // mode.
            if (stdOut == null && outFile.isDirectory()) {
                outFile = new File(outFile, FilenameUtils.getBaseName(fileOrDir.getName()) + outputExtension());
            }
            convertFile(fileOrDir, outFile, stdOut);
        }
    }

    private List<File> findFiles(File dir, String patterns, boolean isRecursive) throws IOException {
        // "*.edi, *.x12" becomes {"*.edi", "*.x12"} after stripping; Set.of throws
        // IllegalArgumentException on a repeated pattern such as "*.edi,*.edi".
        Set<String> filePatterns = Set.of(StringUtils.stripAll(StringUtils.split(patterns, ',')));
        // Depth 1 means only the direct entries of dir are walked; sorting by path fixes the order
        // in which the files are converted.
        try (Stream<Path> paths = Files.walk(dir.toPath(), isRecursive ? Integer.MAX_VALUE : 1)) {
            return paths.filter(Files::isRegularFile)
                    .filter(path -> GlobUtils.matchesOneOfPatterns(path.getFileName().toString(), filePatterns))
                    .sorted()
                    .map(Path::toFile)
                    .toList();
        }
    }

    private String outputExtension() {
        return isCsv ? ".csv" : isJsonLines ? ".jsonl" : ".json";
    }

    private void convertFile(File ediFile, File outFile, NameAndWriter stdOut) throws IOException {
        printProgress("Converting %s%s", ediFile, outFile == null ? "" : " to " + outFile);
        // CSV rows are built from claims and payments, so CSV always parses in split mode,
        // whatever isSplitMode is.
        EdiParser parser = new EdiParser(ediFile).isSplitMode(isSplitMode || isCsv);
        int count;
        if (isCsv) {
            count = convertToCsv(parser, outFile, stdOut == null ? null : stdOut.writer());
        } else if (stdOut != null) {
            count = convertToJson(parser, stdOut.writer());
        } else {
            // Creates missing parent directories, which the mirrored subdirectories of a directory
            // conversion need.
            FileUtils.forceMkdirParent(outFile);
            try (Writer writer = Files.newBufferedWriter(outFile.toPath())) {
                count = convertToJson(parser, writer);
            }
        }
        printProgress("Converted %d %s from %s", count, isSplitMode || isCsv ? "claim(s)/payment(s)" : "transaction(s)", ediFile);
    }

    private int convertToJson(EdiParser parser, Writer writer) throws IOException {
        int count = 0;
        // In array mode the SequenceWriter writes the opening bracket and the separators; JSON
        // lines write each item as its own line instead.
        SequenceWriter arrayWriter = isJsonLines ? null : jsonMapper.writer().writeValuesAsArray(writer);
        EdiParsingResults results;
        List<?> items;
        do {
            results = parser.parse(chunkSize);
            items = itemsToConvert(results);
            for (Object item : items) {
                if (isJsonLines) {
                    writer.write(jsonMapper.writeValueAsString(item));
                    writer.write(System.lineSeparator());
                } else {
                    arrayWriter.write(item);
                }
                count++;
            }
        } while (!results.isDone() && !items.isEmpty());
        if (arrayWriter != null) {
            // Closing the SequenceWriter writes the closing bracket and leaves the writer open, so
            // the trailing line separator can still be written.
            arrayWriter.close();
            writer.write(System.lineSeparator());
        }
        // The stdout writer is never closed here, so without this flush buffered output could be
        // lost.
        writer.flush();
        return count;
    }

    /**
     * Transactions (as JSON built from their segments) or, in split mode, claims and payments.
     */
    private List<?> itemsToConvert(EdiParsingResults results) {
        List<Object> items = new ArrayList<>();
        // In split mode the segments of the pass are not converted; without it, each transaction
        // is rendered as JSON from its segments.
        if (isSplitMode) {
            items.addAll(results.claims());
            items.addAll(results.payments());
        } else {
            for (EdiSeg seg : results.segs()) {
                items.add(segJsonConverter.convertSeg(seg));
            }
        }
        return items;
    }

    /**
     * CSV is always split: each claim or payment gives rows in the lists of the CSV schema. The
     * schema is picked by the transaction type of the first claim or payment.
     */
    private int convertToCsv(EdiParser parser, File outFile, Writer writer) throws IOException {
        int count = 0;
        CsvConverter csvConverter = null;
        EdiParsingResults results;
        List<ClaimOrPayment> claimsAndPayments;
        do {
            results = parser.parse(chunkSize);
            claimsAndPayments = new ArrayList<>(results.claims());
            claimsAndPayments.addAll(results.payments());
            // The converter is created on the first pass that has a claim or payment, since the
            // schema depends on that item's transaction type; a file with none creates no
            // converter and writes no rows.
            if (csvConverter == null && !claimsAndPayments.isEmpty()) {
                csvConverter = initCsvConverter(claimsAndPayments.get(0), outFile, writer);
            }
            if (csvConverter != null) {
                csvConverter.convert(claimsAndPayments);
            }
            count += claimsAndPayments.size();
        } while (!results.isDone() && !claimsAndPayments.isEmpty());
        // Only an output manager that implements Closeable is closed; the writer passed in stays
        // open for the caller.
        if (csvConverter != null && csvConverter.outputMgr() instanceof Closeable outputMgr) {
            outputMgr.close();
        }
        if (writer != null) {
            writer.write(System.lineSeparator());
            writer.flush();
        }
        return count;
    }

    /**
     * A writer takes a single list: the schema's only output list, or the service lines (with the
     * schema's repeated header fields) when the schema writes several lists.
     */
    private CsvConverter initCsvConverter(ClaimOrPayment firstItem, File outFile, Writer writer) {
        // Any item that is not a Claim is taken as a payment.
        TransactionType transactionType = firstItem instanceof Claim claim ? claim.transactionType() : TransactionType.PAYMENT;
        List<String> listNames = List.of();
        // One writer cannot hold several lists, so a schema with more than one output list falls
        // back to the default single-file lists; file output keeps the schema's own lists (empty
        // listNames).
        if (writer != null && schemaHolder.findSchema(csvConversionSchemaName, transactionType).getListNamesForOutput().size() > 1) {
            listNames = ConversionSchema.DEFAULT_SINGLE_FILE_LIST_NAMES;
        }
        CsvConversionContext context = new CsvConversionContext(outFile, writer, listNames, csvConversionSchemaName);
        return context.initConverter(schemaHolder, transactionType);
    }

    private void loadCsvSchemas() {
        if (csvConversionSchemaFileName == null) {
            schemaHolder = SchemaHolder.loadSchemas();
        } else {
            schemaHolder = SchemaHolder.loadSchemas(csvConversionSchemaFileName);
        }
        // Fails early, naming the absolute path of the schema file that was searched.
        if (!schemaHolder.hasSchema(csvConversionSchemaName)) {
            throw new CsvConversionException("CSV conversion schema '%s' is not defined in %s",
                    csvConversionSchemaName, schemaHolder.schemaFile().getAbsolutePath());
        }
    }

    private void printProgress(String format, Object... args) {
        if (isShowProgress) {
            System.err.println(String.format(format, args));
        }
    }
}
