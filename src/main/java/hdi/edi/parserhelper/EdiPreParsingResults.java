/*
 * Holds one pre-parse outcome. Lombok generates chained, fluent accessors named after each field,
 * and invalidLines starts as an empty list that callers add to directly.
 */
package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeparators;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data @Accessors(chain = true, fluent = true)
public class EdiPreParsingResults {

    private String sanitizedEdiString;
    private int segmentCount;
    private List<ParsedLine> invalidLines = new ArrayList<>();
    private EdiSeparators ediSeparators;
}
