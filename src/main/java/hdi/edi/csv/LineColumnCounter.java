/*
 * Counts the lines of a text source and the delimiter-separated columns on each line, so a CSV can
 * be checked for rows of unequal width. Every count overload ends in the BufferedReader version.
 * The returned Counts decides whether the widths differ and reports the common width.
 */
package hdi.edi.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineColumnCounter {
    private final static Logger log = LoggerFactory.getLogger(LineColumnCounter.class);

    private String delim = ",";

    @SneakyThrows
    public Counts count(File inputFile) {
        try (FileReader fileReader = new FileReader(inputFile); BufferedReader bufFileReader = new BufferedReader(fileReader)) {
            return count(bufFileReader, inputFile.getName());
        } catch (IOException e) {
            throw e;
        }
    }

    public Counts count(String input) {
        return count(new BufferedReader(new StringReader(input)), "String input");
    }

    @SneakyThrows
    public Counts count(BufferedReader reader, String name) {
        try {
            String inputLine;
            int lineCounter = 0;
            List<ColCount> colCounts = new ArrayList<>();
            while ((inputLine = reader.readLine()) != null) {
                int numberOfColumns;
                // Columns are raw delimiter occurrences plus one, so a,b,c gives 3 and an empty
                // line gives 1; quoting is not taken into account.
                numberOfColumns = StringUtils.countMatches(inputLine, delim) + 1;
                // Line numbers start at zero.
                colCounts.add(new ColCount(lineCounter, numberOfColumns));
                lineCounter++;
            }
            log.debug("Finished counting lines in the file {}. Number of lines: {}", name, lineCounter);
            return new Counts(lineCounter, colCounts);
        } catch (IOException e) {
            throw e;
        }
    }

    public LineColumnCounter delim(String delim) {
        this.delim = delim;
        return this;
    }

    public record Counts(int lineCount, List<ColCount> colCounts) {
        public boolean isColCountDifferent() {
            // -1 means not yet set. With no lines both values stay -1, so an empty input counts as
            // having equal widths.
            int minNumberOfCols = -1;
            int maxNumberOfCols = -1;
            for (ColCount colCount : colCounts) {
                if (colCount.columnCount < minNumberOfCols || minNumberOfCols < 0) {
                    minNumberOfCols= colCount.columnCount;
                }
                if (colCount.columnCount > maxNumberOfCols) {
                    maxNumberOfCols = colCount.columnCount;
                }
            }

            boolean isFailed = minNumberOfCols != maxNumberOfCols;
            if (isFailed) {
                // On a mismatch, the count for every line is printed to standard error before true
                // is returned.
                System.err.println("Different column counts encountered. Min: " + minNumberOfCols + " Max: " + maxNumberOfCols);
                for (ColCount colCount : colCounts) {
                    System.err.println(colCount);
                }
            }
            return isFailed;
        }

        /**
         * Returns the column count of the first line; meaningful only when {@link #isColCountDifferent()} returns false
         */
        public int colCount() {
            if (colCounts.isEmpty()) {
                throw new IllegalStateException("The file is blank");
            }
            return colCounts.get(0).columnCount;
        }
    }
    public record ColCount(int lineNumber, int columnCount) {}
}
