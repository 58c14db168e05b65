/*
 * Parses the command line with picocli into the annotated fields, checks the license, then
 * configures an EdiFileConverter and converts one EDI file or the matching files of a directory.
 * main wraps a new instance in a CommandLine, accepts enum values in any case, routes execution
 * exceptions to PrintExceptionMessageHandler, and runs call. call stops with a LicenseException
 * when the license check fails. It then resolves the overlapping flags before handing them to the
 * converter: CSV forces split mode, split mode picks the default chunk size, and writing to
 * standard out changes the default CSV schema.
 */
package hdi.edi.cli;

import hdi.license.LicenseException;
import hdi.license.LicenseInfo;
import hdi.license.LicenseReader;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * The standard mixin adds the help and version options, and the version text comes from
 * CliVersionProvider.
 */
@CommandLine.Command(
        name = "ediconvert",
        mixinStandardHelpOptions = true,
        sortOptions = false,
        versionProvider = CliVersionProvider.class,
        description = "Converts X12 EDI files to JSON or CSV"
)
public class CliMain implements Callable<Integer> {

    private final static Logger log = LoggerFactory.getLogger(CliMain.class);
    /**
     * Read once per command run by checkLicense, before any conversion starts.
     */
    private final LicenseReader licenseReader = new LicenseReader();

    /**
     * Positional and required, so picocli rejects a run without it before call is reached.
     */
    @CommandLine.Parameters(index = "0", description = "EDI file or a directory containing EDI files")
    private File ediFileOrDir;

    @CommandLine.Option(names = {"-p", "--patterns"}, description = "File patterns to match in the directory, e.g., '*.edi'. Required if ediFileOrDir is a directory")
    private String filePatterns;

    @CommandLine.Option(names = {"-r", "--recurse"}, description = "Recursively search for matching files in all subdirectories")
    private boolean isRecursive;

    @CommandLine.Option(names = {"-o", "--out"}, description = "Output file or directory. " +
            "Defaults to the name of the EDI file + the extension depending on the output format;" +
            "'.json', '.jsonl' or '.csv'. " +
            "If omitted, the converted will write to standard out, which can be used for piping/streaming the output. ")
    private File outFile;

    /**
     * main enables case-insensitive enum values, so "csv" or "jsonl" parse the same as the
     * upper-case names.
     */
    @CommandLine.Option(names = {"-m", "--mode"}, description = "Output format. Acceptable values: ${COMPLETION-CANDIDATES}. " +
            "Defaults to ${DEFAULT-VALUE}",
            defaultValue = "JSON")
    private OutputFormat outputFormat;

    /**
     * Hidden alternative to --mode JSONL; call ORs the two, so either one turns JSON lines on.
     */
    @CommandLine.Option(names = {"-l", "--jsonl"}, hidden = true, description =
            "Use json lines. Each claim/payment/transaction converted separately, followed by a new line, " +
                    "instead of being enclosed in an array. Use it for large files or for streaming. " +
                    "If not set, the resulting file can contain a large array of claims/payments.")
    private boolean isJsonLines; //format as jsonlines

    /**
     * Hidden alternative to --mode CSV, combined with the mode in call.
     */
    @CommandLine.Option(names = {"-s", "--csv"}, description = "Convert to CSV format (JSON is the default)", hidden = true)
    private boolean isCsv;

    @CommandLine.Option(names = "--format-json", description = "Format JSON with indentation and new lines. Ignored for CSV and JSONL.")
    private boolean formatJson;

    @CommandLine.Option(names = "--single-csv", description = "Convert into a single CSV file with header data repeated for each line. " +
            "By default, service line-level fields are saved into a separate file. " +
            "Ignored for non-CSV modes")
    private boolean isSingleCsv;

    public static final int DEFAULT_CHUNK_SIZE_TRAN = 5;
    public static final int DEFAULT_CHUNK_SIZE_SPLIT = 200;

    /**
     * The sentinel -1 means no value was given; call replaces it with 200 in split mode, otherwise
     * 5.
     */
    @CommandLine.Option(names = "--chunk-size", description =
            "How many items (transactions or claims/payments) to parse and convert at once. " +
                    "This option determines the memory footprint and can be used for fine-tuning. " +
                    "Ignored for JSON mode. Defaults to " +
                    DEFAULT_CHUNK_SIZE_SPLIT + " when --split-tran is set, " +
                    "otherwise defaults to "+DEFAULT_CHUNK_SIZE_TRAN+" transactions. " +
                    "Higher value improves performance but consumes more memory.")
    private int chunkSize = -1; //use -1 for default

    @CommandLine.Option(names = "--split-tran", description =
            "Split large transactions. By default, the converter parses the entire transaction at once. " +
                    "For large transactions, this can be slow. " +
                    "When this option is set, the converter will break up transactions into individual items, such as a claim or a payment. " +
                    "Currently supported for 835 and 837 transactions. " +
                    "This is the default for CSV output.")
    private boolean isSplitMode;

    @CommandLine.Option(names = "--csv-schema-name", description = "Name of the 'schema' (configuration) for CSV conversion in the CSV config file. Defaults to 'default'.")
    private String csvConversionSchemaName;

    @CommandLine.Option(names = "--csv-config", description = "Name of the file containing CSV conversion schemas. Defaults to csv_conversion.yaml")
    private String csvConversionSchemaFileName;

    @CommandLine.Option(names = "--suppress-progress", description = "Suppress logging progress; use this option when converting to standard out")
    private boolean isSuppressShowProgress = false;

    @Override
    public Integer call() {
        // Runs first so that no input is read unless the license is present and not expired.
        checkLicense();

        // Local flag, true when either --mode CSV or --csv is given.
        boolean isCsv = outputFormat == OutputFormat.CSV || this.isCsv;
        // The field is overwritten with the merged value so the converter sees JSONL from either
        // option.
        isJsonLines = outputFormat == OutputFormat.JSONL || isJsonLines;
        if (isCsv) { //CSV is always split
            isSplitMode = true;
        }
        // Example: --mode CSV with no --chunk-size forces split mode, so the chunk size becomes
        // 200.
        if (chunkSize < 0) {
            chunkSize = isSplitMode ? DEFAULT_CHUNK_SIZE_SPLIT : DEFAULT_CHUNK_SIZE_TRAN;
        }
        // The setters below must run before convertFiles, which uses the configured values.
        EdiFileConverter converter = new EdiFileConverter(chunkSize, isJsonLines, formatJson, isCsv);
        converter.csvConversionSchemaFileName(csvConversionSchemaFileName);
        converter.isSplitMode(isSplitMode);
        converter.isShowProgress(!isSuppressShowProgress);
        String schemaName = csvConversionSchemaName;
        // Stays null when an output path is given, so the converter writes to outFile instead.
        NameAndWriter stdOut = null;
        if (outFile == null) {
            stdOut = NameAndWriter.stdOut();
            // An explicit --csv-schema-name still wins; only an unset name takes the schema that
            // --single-csv would select.
            if (schemaName == null) {
                //preferred schema if converting to stdout
                schemaName = "lines-with-header-repeat-first-row";
            }
        }
        // Reached with a null name only when writing to a file without an explicit schema.
        if (schemaName == null) {
            schemaName = isSingleCsv ? "lines-with-header-repeat-first-row" : "default";
        }
        converter.csvConversionSchemaName(schemaName);
        converter.convertFiles(
                ediFileOrDir,
                filePatterns,
                isRecursive,
                outFile,
                stdOut
        );
        // Failures arrive as exceptions handled by PrintExceptionMessageHandler, so this path
        // always reports success.
        return 0;
    }

    /**
     * A missing license stops the run with a message naming the EDI_LICENSE environment variable,
     * and an expired one also stops it. A license that expires soon only prints a warning.
     */
    private void checkLicense() {
        LicenseInfo licenseInfo = licenseReader.readLicense();
        if (licenseInfo == null) {
            throw new LicenseException("Did not find the license file. Define the environment variable %s with the location of the file and try again.  Request license at https://vendor.example/products/license-request",
                    "EDI_LICENSE"
            );
        }
        log.debug("License: {}", licenseInfo);
        if (licenseInfo.isExpired()) {
            throw new LicenseException("Your license has expired. Request license at https://vendor.example/products/license-request");
        }
        if (licenseInfo.expiresSoon()) {
            long nDays = licenseInfo.expirationInDays();
            // Written to standard error, so it stays out of converted output streamed to standard
            // out.
            System.err.println("Your license will expire in " + nDays);
        }
    }

    public static void main(String[] args) {
        log.debug("** Starting EDI converter with the following command line parameters:\n {}", Arrays.asList(args));

        int exitCode = new CommandLine(new CliMain())
                .setExecutionExceptionHandler(new PrintExceptionMessageHandler() )
                .setCaseInsensitiveEnumValuesAllowed(true)
                .execute(args);
        // System.exit is called only for a nonzero code; on success main returns normally.
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }
}
