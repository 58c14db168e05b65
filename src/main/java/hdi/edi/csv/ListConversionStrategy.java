package hdi.edi.csv;

/**
 * How a list (JSON array) is flattened: ROWS writes one row per element into the list's own
 * output, COLUMNS repeats the element's columns a fixed number of times in the parent's row.
 */
public enum ListConversionStrategy {
    ROWS,
    COLUMNS
}
