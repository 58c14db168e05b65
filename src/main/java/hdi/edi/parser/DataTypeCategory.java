package hdi.edi.parser;

/**
 * Broad groups of {@link DataType}s.
 */
public enum DataTypeCategory {
    STRING, NUM_DECIMAL, DATE_OR_TIME_OR_PERIOD, COMPLEX, OTHER
}
