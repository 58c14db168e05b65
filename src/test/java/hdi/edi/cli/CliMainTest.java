/*
 * Runs the ediconvert command line through picocli, capturing standard output and standard error
 * in string writers so tests can check the exit code and the text. It covers a conversion that
 * stops at the license check, --version and --help.
 */
package hdi.edi.cli;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

/**
 * The program's start, set up as CliMain.main sets it up. The license reader is a stand-in that
 * refuses every license, so conversion is tested from EdiFileConverter.
 */
class CliMainTest {

    private final StringWriter out = new StringWriter();
    private final StringWriter err = new StringWriter();

    /**
     * Case-insensitive enum values let "jsonl" match its constant whatever the constant's case.
     * The first test expects err to hold only the exception's message, with no stack trace.
     */
    private int execute(String... args) {
        return new CommandLine(new CliMain())
                .setExecutionExceptionHandler(new PrintExceptionMessageHandler())
                .setCaseInsensitiveEnumValuesAllowed(true)
                .setOut(new PrintWriter(out, true))
                .setErr(new PrintWriter(err, true))
                .execute(args);
    }

    @Test
    void conversionStopsAtLicenseCheck() {
        int exitCode = execute("-m", "jsonl", "src/test/resources/edi/837P_claims.edi");
        assertNotEquals(0, exitCode);
        assertTrue(err.toString().startsWith("Did not find the license file. Define the environment variable EDI_LICENSE"), err.toString());
        // Each stack trace frame line starts with "\tat ", so its absence shows that only the
        // message was printed.
        assertTrue(!err.toString().contains("\tat "), "no stack trace: " + err);
        assertTrue(out.toString().isEmpty());
    }

    @Test
    void versionPrintsLicenseStatus() {
        int exitCode = execute("--version");
        // --version exits with 0 even without a license file, and the license status goes to out.
        assertTrue(exitCode == 0);
        assertTrue(out.toString().startsWith("ediconvert "), out.toString());
        assertTrue(out.toString().contains("License file not found!"), out.toString());
    }

    @Test
    void helpListsTheOptions() {
        assertTrue(execute("--help") == 0);
        assertTrue(out.toString().startsWith("Usage: ediconvert"), out.toString());
        assertTrue(out.toString().contains("--split-tran") && out.toString().contains("--csv-schema-name"), out.toString());
    }
}
