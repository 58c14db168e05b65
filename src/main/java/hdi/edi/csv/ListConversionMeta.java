/*
 * Holds the per-list state that the converter builds during a header pass and consults in data
 * passes. In header mode each check matches a path against glob patterns and records it. In data
 * mode only membership among the recorded paths counts, so data passes see exactly the paths the
 * header pass accepted. Repeated fields are indexed in the order they are found, with a bit set
 * for those repeated on every row.
 */
package hdi.edi.csv;

import hdi.util.GlobUtils;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ListConversionMeta {
    private final String name;
    private final ListConversionSchema listSchema;
    private final Set<String> excludedFieldPatterns;
    private final Set<String> includedFieldPatterns;
    private final Set<String> excludedFields = new HashSet<>();
    private final Set<String> includedFields = new HashSet<>();
    private final Set<String> repeatedFields = new HashSet<>();
    private final BitSet repeatedAllRowsIndexes = new BitSet();
    private String prefix;

    public boolean isIncluded(String path, boolean isHeader) {
        // With no include patterns every path is included, and includedFields is never consulted.
        if (!includedFieldPatterns.isEmpty()) {
            return checkMatchAndIndex(includedFieldPatterns, includedFields, path, isHeader);
        }
        return true;
    }

    public boolean isExcluded(String path, boolean isHeader) {
        if (!excludedFieldPatterns.isEmpty()) {
            return checkMatchAndIndex(excludedFieldPatterns, excludedFields, path, isHeader);
        }
        return false;
    }

    public boolean isRepeatedFirst(String path, boolean isHeader) {
        boolean isRepeated = checkMatchAndIndex(listSchema.repeatFields(), repeatedFields, path, isHeader);
        if (isRepeated) {
            if (isHeader) {
                if (GlobUtils.matchesOneOfPatterns(path, listSchema.repeatEachRow())) {
                    // The index is the number of distinct repeated paths minus one, which is the
                    // position of a newly recorded path. The converter reads these bits by
                    // position in the list's repeated values.
                    int fieldI = repeatedFields.size() - 1;
                    repeatedAllRowsIndexes.set(fieldI);
                }
            }
        }
        return isRepeated;
    }

    public boolean isRepeatedAllRows(int fieldI) {
        return repeatedAllRowsIndexes.get(fieldI);
    }

    public String prefix() {
        // A prefix set on this object, such as one the converter derives, wins over the schema's
        // prefix.
        if (prefix == null) {
            return listSchema.prefix();
        }
        return prefix;
    }

    private boolean checkMatchAndIndex(Collection<String> fieldPatterns, Set<String> fields, String path, boolean isHeader) {
        boolean isMatch;
        if (isHeader) {
            isMatch = GlobUtils.matchesOneOfPatterns(path, fieldPatterns);
            if (isMatch) {
                fields.add(path);
            }
        } else {
            // Patterns are not consulted here, so a path never seen in a header pass counts as not
            // matching.
            isMatch = fields.contains(path);
        }
        return isMatch;
    }

    public ListConversionMeta(String name, ListConversionSchema listSchema,
                              Set<String> excludedFieldPatterns,
                              Set<String> includedFieldPatterns) {
        this.name = name;
        this.listSchema = listSchema;
        this.excludedFieldPatterns = excludedFieldPatterns;
        this.includedFieldPatterns = includedFieldPatterns;
    }

    @Override
    public String toString() {
        return "ListConversionMeta(" +
                "name=" + name() +
                ", listSchema=" + listSchema +
                ", excludedFieldPatterns=" + excludedFieldPatterns +
                ", includedFieldPatterns=" + includedFieldPatterns +
                ", excludedFields=" + excludedFields +
                ", includedFields=" + includedFields +
                ", repeatedFields=" + repeatedFields +
                ", repeatedAllRowsIndexes=" + repeatedAllRowsIndexes +
                ", prefix=" + prefix() +
                ')';
    }

    public String name() {
        return name;
    }

    public ListConversionMeta prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }
}
