/*
 * Writes rows of values as delimited text, one output per named list, with each list name mapped
 * to its own Writer. A factory picks the writers: in-memory StringWriters read back through
 * getStringOutputs, writers the caller supplies, or buffered file writers that close() then
 * closes. writeRow, writeRows and writeToFirstWriter all go through write, which turns each value
 * into text, quotes it when needed and joins the row with the schema's separator. After each write
 * they bump a per-list count, which write reads to decide whether a line separator goes first.
 * Rows for a list name with no writer are logged and dropped.
 */
package hdi.edi.csv;

import hdi.edi.cli.NameAndWriter;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
@Accessors(fluent = true)
public class CsvOutputMgr implements Closeable, OutputMgr {
    /**
     * Keyed by list name in insertion order, which fixes the order of getStringOutputs and which
     * writer writeToFirstWriter picks.
     */
    @Getter private final Map<String, Writer> writers = new LinkedHashMap<>();
    /**
     * Rows written so far per list; a list absent here counts as zero, and write uses this to
     * leave the line separator off the first row.
     */
    @Getter private final Map<String, Integer> lineCounts = new LinkedHashMap<>();
    /**
     * Filled only by createForFiles, mapping each list to the file its writer targets.
     */
    @Getter private final Map<String, File> files = new LinkedHashMap<>();
    @Getter private final ConversionSchema schema;
    @Getter private final DecimalFormat decimalFormat;
    /**
     * Set only by createForFiles; when false, close() leaves the writers to whoever supplied them.
     */
    @Getter private boolean isWritersCloseable = false;

    private CsvOutputMgr(@NotNull ConversionSchema schema)
    {
        this.schema = schema;
        // Default to 2 decimal places
        decimalFormat = new DecimalFormat("000.00");
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
    }

    /**
     * Returns an instance where StringWriters are used instead of Writers to files.
     *
     * The output can be retrieved as a list of Strings using getStringOutputs()
     */
    public static @NotNull CsvOutputMgr createForStrings(@NotNull ConversionSchema schema)
    {
        List<String> listNames = schema.getListNamesForOutput();
        CsvOutputMgr outputMgr = new CsvOutputMgr(schema);

        // One empty StringWriter per output list, in the schema's list order.
        for (String listName : listNames) {
            StringWriter writer = new StringWriter();
            outputMgr.writers.put(listName, writer);
        }

        return outputMgr;
    }

    /**
     * Returns a CsvOutputMgr instance with its one and only writer initialized with the
     * passed Writer, registered under the schema's first output list name.
     */
    public static @NotNull CsvOutputMgr createForFirstWriter(@NotNull ConversionSchema schema, Writer writer)
    {
        // Throws IndexOutOfBoundsException from List.get when the schema names no output lists.
        return createForWriters(schema, List.of(new NameAndWriter(schema.getListNamesForOutput().get(0), writer)));
    }

    public static @NotNull CsvOutputMgr createForWriters(@NotNull ConversionSchema schema, List<NameAndWriter> listNameAndWriters)
    {
        CsvOutputMgr outputMgr = new CsvOutputMgr(schema);

        for (var listNameAndWriter : listNameAndWriters) {
            // A repeated name replaces the earlier writer but keeps the position of its first
            // insertion in the LinkedHashMap.
            outputMgr.writers.put(listNameAndWriter.name(), listNameAndWriter.writer());
        }

        return outputMgr;
    }

    /**
     * Returns a CsvOutputMgr instance where, if there is more than one entity list, the files for each
     * entity list EXCEPT the one named "Main" have the entity list name added as a suffix to the
     * primary output file name.
     */
    @SneakyThrows (IOException.class)
    public static @NotNull CsvOutputMgr createForFiles(@NotNull ConversionSchema schema, @NotNull File mainOutputFile)
    {
        List<String> listNames = schema.getListNamesForOutput();
        CsvOutputMgr outputMgr = new CsvOutputMgr(schema);
        // Set before any writer opens so that the cleanup in the catch below really closes the
        // writers already opened.
        outputMgr.isWritersCloseable = true;

        for (String listName : listNames) {
            File file = mainOutputFile;

            // With a single list, even one not named Main writes to mainOutputFile itself; with
            // several lists, every list except Main gets its own file.
            if (!"Main".equals(listName) && listNames.size() > 1)
                file = createFileForList(mainOutputFile, listName);

            try {
                // Creates missing parent directories; the writer then creates or truncates the
                // file, so earlier content is lost.
                FileUtils.forceMkdirParent(file);
                BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                outputMgr.writers.put(listName, writer);
                outputMgr.files.put(listName, file);
            } catch (IOException e) {
                outputMgr.close(); // the writers of the earlier lists
                // Rethrows the original IOException, which @SneakyThrows lets escape without a
                // throws clause.
                throw e;
            }
        }

        return outputMgr;
    }

    /**
     * For /out/claims.csv and list Lines this gives /out/claims-Lines.csv; for /out/claims, with
     * no extension, it gives /out/claims-Lines.
     */
    private static @NotNull File createFileForList(@NotNull File mainFile, @NotNull String listName)
    {
        String baseName = FilenameUtils.getBaseName(mainFile.getAbsolutePath());
        String ext = FilenameUtils.getExtension(mainFile.getAbsolutePath());
        String newFileName = baseName + "-" + listName;

        if (StringUtils.isNotBlank(ext))
            newFileName += "." + ext;

        File parent = mainFile.getParentFile();
        return new File(parent, newFileName);
    }

    public List<String> getStringOutputs()
    {
        List<String> strings = new ArrayList<>();

        // Yields one string per writer in map order; an empty map gives an empty list, and a
        // single non-StringWriter fails the whole call.
        for (Writer writer : writers.values()) {
            if (writer instanceof StringWriter stringWriter) {
                strings.add(stringWriter.getBuffer().toString());
            } else {
                throw new IllegalStateException("Output was not initialized with string writers");
            }
        }

        return strings;
    }

    @Override
    public void writeRow(@NotNull String listName, @NotNull List<Object> row)
    {
        // A missing writer is only logged at info level, so the row is skipped and not counted.
        Writer writer = getWriter(listName);
        if (writer != null) {
            write(listName, writer, row);
            // Counting after the write matters: write reads the count to decide on the leading
            // line separator.
            incrementCount(listName);
        }
    }

    private void incrementCount(@NotNull String listName)
    {
        lineCounts.put(listName, lineCounts.getOrDefault(listName, 0) + 1);
    }

    @Override
    public void writeRows(@NotNull String listName, @NotNull List<List<Object>> rows)
    {
        Writer writer = getWriter(listName);
        if (writer != null) {
            // Each row is counted right after it is written, so the next row in the same batch
            // gets its separator.
            for (List<Object> row : rows) {
                write(listName, writer, row);
                incrementCount(listName);
            }
        }
    }

    private Writer getWriter(@NotNull String name)
    {
        Writer writer = writers.get(name);

        if (writer == null)
            log.info("Writer for {} is null", name);

        return writer;
    }

    @SneakyThrows (IOException.class)
    private void write(@NotNull String listName, @NotNull Writer writer, @NotNull List<Object> row)
    {
        List<String> stringRow = convertToStrings(row);
        String s = StringUtils.join(stringRow, schema.separator());
        // Rows are separated, not terminated: three rows give row1, separator, row2, separator,
        // row3, with no line separator at the end.
        Integer count = lineCounts.getOrDefault(listName, 0);
        if (count > 0) {
            // don't write a newline for the first row
            writer.write(System.lineSeparator());
        }
        writer.write(s);
    }

    public void writeToFirstWriter(@NotNull List<Object> row)
    {
        if (writers.isEmpty())
            throw new IllegalStateException("No writer available");

        // Takes the first writer in insertion order, which for createForFiles and createForStrings
        // is the schema's first output list.
        var listNameAndWriter = writers.entrySet().iterator().next();
        String listName = listNameAndWriter.getKey();
        write(listName, listNameAndWriter.getValue(), row);
        incrementCount(listName);
    }

    @Override
    public void close() throws IOException
    {
        // An IOException from one close propagates at once, before the remaining writers are
        // reached.
        if (isWritersCloseable) {
            for (Writer writer : writers.values()) {
                writer.close();
            }
        }
    }

    @NotNull
    private List<String> convertToStrings(@NotNull List<Object> row)
    {
        List<String> strings = new ArrayList<>();

        for (Object val : row) {
            strings.add(convertValue(val));
        }

        return strings;
    }

    @NotNull
    private String convertValue(Object val)
    {
        String stringVal;

        // null becomes the schema's nullValue, which then goes through the same quoting as any
        // other text.
        if (val == null) {
            stringVal = schema.nullValue();
        } else if (val instanceof BigDecimal number) {
            // toPlainString avoids exponent notation, so new BigDecimal("1E+3") prints 1000; the
            // scale is kept, so 5.10 stays 5.10.
            stringVal = number.toPlainString();
        } else {
            stringVal = val.toString();
        }

        return escapeAndQuote(stringVal);
    }

    /**
     * With separator ",", the value a,"b" becomes "a,""b"""; a value containing none of the
     * separator, a newline or a double-quote is returned unchanged.
     */
    @NotNull
    private String escapeAndQuote(@NotNull String val)
    {
        // Quote any field that contains the separator, a newline or a double-quote
        if (StringUtils.containsAnyIgnoreCase(val, schema.separator(), "\n", "\"")) {
            // escape double-quotes by duplicating them
            val = "\"" + val.replace("\"", "\"\"") + "\"";
        }

        return val;
    }
}
