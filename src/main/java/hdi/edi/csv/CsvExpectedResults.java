/*
 * Fixed column and row counts for payment and professional claim CSV outputs, per list and
 * single-file layout.
 */
package hdi.edi.csv;

public interface CsvExpectedResults {
    int EXPECTED_COLUMNS_FOR_PAYMENT_LINES = 65;
    int EXPECTED_ROWS_FOR_PAYMENT_LINES = 8;

    int EXPECTED_COLUMNS_FOR_PAYMENT_MAIN = 132;
    int EXPECTED_COLUMNS_FOR_PAYMENT_SINGLE = 194;

    int EXPECTED_COLUMNS_FOR_PROF_MAIN = 210;
    int EXPECTED_COLUMNS_FOR_PROF_LINES = 103;
    int EXPECTED_COLUMNS_FOR_PROF_SINGLE = 311;
}
