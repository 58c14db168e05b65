package hdi.edi.cli;

/**
 * Output formats of the converter, picked with -m/--mode.
 */
public enum OutputFormat {
    JSON,
    JSONL,
    CSV
}
