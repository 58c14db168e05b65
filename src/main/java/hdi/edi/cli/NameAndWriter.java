package hdi.edi.cli;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A writer with the name of what is written to it: an output list name or "stdout".
 */
public record NameAndWriter(String name, Writer writer) {

    public static final String STDOUT_NAME = "stdout";

    /**
     * Standard out as a buffered writer; the caller flushes it and does not close it.
     */
    public static NameAndWriter stdOut() {
        return new NameAndWriter(STDOUT_NAME, new BufferedWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8)));
    }
}
