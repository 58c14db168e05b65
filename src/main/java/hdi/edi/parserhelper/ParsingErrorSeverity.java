/*
 * Two severity levels, ERROR and WARNING, for grading parsing errors.
 */
package hdi.edi.parserhelper;

public enum ParsingErrorSeverity {
    ERROR, WARNING
}
