/*
 * Flattens a Jackson JSON object tree into CSV rows, steered by a ConversionSchema. A header pass
 * writes each scalar's path in place of its value. During that pass the list metadata records
 * which paths matched its patterns, and the schema keeps one sample element for each column-style
 * list. A data pass then checks only those recorded paths and reuses the samples, so createHeaders
 * must run before convertJson on the same schema. Objects recurse, arrays become repeated column
 * groups in the parent row or one row per element, and scalars are appended to the current row.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JsonToCsvConverter {
    /**
     * Mutated during conversion: list prefixes and header sample nodes are stored in it, and that
     * is what links the header pass to later data passes.
     */
    private final ConversionSchema conversionSchema;

    public CsvConversionResults createHeaders(ObjectNode rootNode) {
        return convertValues(rootNode, true);
    }

    public CsvConversionResults convertJson(ObjectNode rootNode) {
        return convertValues(rootNode, false);
    }

    private CsvConversionResults convertValues(ObjectNode rootNode, boolean isHeaderMode) {
        CsvConversionResults results = new CsvConversionResults();
        // The walk starts from the Main list metadata with a null path and a null object key, so
        // the root object's schema is looked up by a null key and top-level paths have no leading
        // delimiter.
        convertJsonObj(results, results.rootValues(), conversionSchema.getListMeta("Main"), null, null, rootNode, isHeaderMode);
        return results;
    }

    private void convertJsonObj(CsvConversionResults results, List<Object> values,
                                ListConversionMeta listMeta,
                                String path, String objectKey, ObjectNode parentObjectNode, boolean isHeaderMode) {
        // Object schemas are chosen by the object's raw JSON key, not its full path, and they
        // filter raw field names before any path adjustment.
        ObjectConversionSchema objectSchema = conversionSchema.getObjectSchema(objectKey);
        Iterator<Map.Entry<String, JsonNode>> fields = parentObjectNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> keyAndNode = fields.next();
            String fieldName = keyAndNode.getKey();
            if (objectSchema.isFieldIncluded(fieldName)) {
                if (!objectSchema.isFieldExcluded(fieldName)) {
                    convertNode(results, values, listMeta, path, keyAndNode.getKey(), keyAndNode.getValue(), isHeaderMode);
                }
            }
        }
    }

    private void convertNode(CsvConversionResults results, List<Object> values,
                             ListConversionMeta listMeta,
                             String path, String nodeKey, JsonNode node, boolean isHeaderMode) {
        // The full delimited path is built first, so patterns match against it: a field firstName
        // under path Patient becomes Patient, the delimiter, then FirstName.
        path = appendToPath(path, nodeKey);
        if (!listMeta.isExcluded(path, isHeaderMode)) {

            if (node instanceof ObjectNode objectNode) {
                convertJsonObj(results, values, listMeta, path, nodeKey, objectNode, isHeaderMode);
            } else if (node instanceof ArrayNode arrayNode) {
                convertJsonArray(results, values, listMeta,
                        path, arrayNode, isHeaderMode);
            } else {
                // Only scalars are tested against include patterns; objects and arrays are
                // descended into unless excluded.
                if (listMeta.isIncluded(path, isHeaderMode)) {
                    final Object val;
                    if (isHeaderMode) {
                        val = path;
                    } else {
                        val = extractValue(node);
                    }
                    values.add(val);
                    // In the header pass this also registers the path as repeated. A repeated
                    // value is stored under the list's name, so rows of child lists can copy it in
                    // front of their own columns.
                    if (listMeta.isRepeatedFirst(path, isHeaderMode)) {
                        results.addRepeatedField(listMeta.name(), val);
                    }
                }
            }

        }

    }

    /**
     * Nulls stay null and numbers keep their numeric type, so an IntNode yields an Integer. Every
     * other node, booleans included, becomes its text form.
     */
    private Object extractValue(JsonNode node) {
        final Object val;
        if (node.isNull()) {
            val = null;
        } else if (node.isNumber()) {
            val = node.numberValue();
        } else {
            val = node.asText();
        }
        return val;
    }

    private void convertJsonArray(CsvConversionResults results,
                                  List<Object> parentValues,
                                  ListConversionMeta parentListMeta,
                                  String path, ArrayNode arrayNode, boolean isHeaderMode) {
        ListConversionSchema listSchema = conversionSchema.getListSchema(path);
        Iterator<JsonNode> iter = arrayNode.elements();
        if (listSchema.strategy() == ListConversionStrategy.ROWS) {
            convertArrayAsRows(results, parentListMeta, path, isHeaderMode, iter);
        } else {
            final String listPrefix = getListPrefixAndSetIfNull(path);
            int nColGroupRepeat = listSchema.numberOfColumnRepeats();
            JsonNode nodeForHeader = null;
            if (isHeaderMode) {
                // Only the first element is read and reused for every group, so header mode needs
                // a non-empty array; next() on an empty one throws.
                nodeForHeader = iter.next();
            }

            List<Object> values = parentValues;
            for (int i = 0; i < nColGroupRepeat; i++) {
                // Take the default three repeats and a prefix of Diagnose: the keys are 1, 2 and
                // 3, so the paths begin with Diagnose, the delimiter and the number. With one
                // repeat the key is empty. Elements past the repeat count are never read.
                String nodeKey = nColGroupRepeat > 1 ? Integer.toString(i + 1) : "";
                if (nodeForHeader != null) {
                    convertNode(results, values, parentListMeta, listPrefix, nodeKey, nodeForHeader, isHeaderMode);
                    conversionSchema.headerJsonForLists().put(listPrefix, nodeForHeader);
                } else {
                    final JsonNode objToConvert;
                    if (iter.hasNext()) {
                        objToConvert = iter.next();
                    } else {
                        // Missing elements are filled from the node remembered while building the header
                        objToConvert = conversionSchema.headerJsonForLists().get(listPrefix);
                        // When no sample was stored under this prefix during the header pass, the
                        // conversion stops here rather than emitting a shorter row.
                        if (objToConvert == null) {
                            throw new IllegalStateException("Null object for " + listPrefix + " was not determined from" +
                                    " the header.");
                        }
                    }
                    convertNode(results, values, parentListMeta, listPrefix, nodeKey, objToConvert, isHeaderMode);
                }
            }
        }
    }

    private void convertArrayAsRows(CsvConversionResults results, ListConversionMeta parentListMeta, String path, boolean isHeaderMode, Iterator<JsonNode> arrayIter) {
        int rowI = 0;
        while (arrayIter.hasNext()) {
            // Cleared before each element so values recorded for a previous element do not carry
            // into the next one.
            results.clearRepeatedValues(path);
            List<Object> values = new ArrayList<>();
            final String listPrefix = getListPrefixAndSetIfNull(path);
            convertNode(results, values, conversionSchema.getListMeta(path), listPrefix, "", arrayIter.next(), isHeaderMode);
            List<Object> repeatedValues = getRepeatedValuesForList(parentListMeta, results, rowI);
            ArrayList<Object> valuesWithParentVals = new ArrayList<>(repeatedValues);
            valuesWithParentVals.addAll(values);
            results.add(path, valuesWithParentVals);
            // Header mode emits one row from the first element and stops, giving one header row
            // per list.
            if (isHeaderMode) {
                break;
            }
            rowI++;
        }
    }

    /**
     * The metadata's prefix falls back to the schema's prefix. When both are null, the prefix is
     * derived from the list name and cached on the metadata, so later calls return the same value.
     */
    private String getListPrefixAndSetIfNull(String listName) {
        ListConversionMeta listMeta = conversionSchema.getListMeta(listName);
        String listPrefix = listMeta.prefix();
        if (listPrefix == null) {
            listPrefix = depluralize(listName);
            listMeta.prefix(listPrefix);
        }
        return listPrefix;
    }

    /**
     * Example: with parent repeated values [A, B] and only index 1 flagged for every row, row 0
     * gets [A, B] and row 1 gets [null, B]. The length never changes, so the columns stay aligned.
     */
    private List<Object> getRepeatedValuesForList(ListConversionMeta parentListMeta, CsvConversionResults results, int iRow) {
        List<Object> repeatedValues = results.getRepeatedValues(parentListMeta.name());
        if (iRow > 0) {
            int i = 0;
            List<Object> allRowsRepeatedValues = new ArrayList<>();
            for (Object val : repeatedValues) {
                if (parentListMeta.isRepeatedAllRows(i)) {
                    allRowsRepeatedValues.add(val);
                } else {
                    allRowsRepeatedValues.add(null);
                }
                i++;
            }
            repeatedValues = allRowsRepeatedValues;
        }
        return repeatedValues;
    }

    private void addNullValues(List<Object> results, int n) {
        for (int i = 0; i < n; i++) {
            results.add(null);
        }
    }

    private String appendToPath(String path, String key) {
        key = adjustKey(path, key);

        final String prefix;
        if (StringUtils.isNotBlank(path)) {
            prefix = path + conversionSchema.pathDelimiter();
        } else {
            prefix = "";
        }
        return prefix + StringUtils.capitalize(key);
    }

    /**
     * The prefix is compared with the whole current path, so the rename applies only directly
     * under one of these paths. An unmatched LastNameOrOrgName keeps its name, and Person adds no
     * name of its own to the path.
     */
    private String adjustKey(String prefix, String key) {
        if (StringUtils.equalsIgnoreCase(key, "Person")) {
            key = "";
        } else if (StringUtils.equalsIgnoreCase(key, "LastNameOrOrgName")) {
            if (StringUtils.equalsAnyIgnoreCase(prefix, "Subscriber", "OtherSubscriber", "Patient", "CorrectedPatient")) {
                key = "lastName";
            } else if (StringUtils.equalsAnyIgnoreCase(prefix, "Payer", "CorrectedPayer", "CrossoverCarrier", "ServiceFacility", "LineServiceFacility", "SubscriberPayer", "OtherSubscriberPayer")) {
                key = "Name";
            }
        }
        return key;
    }

    /**
     * Examples: Quantities becomes Quantity, LineQties becomes LineQty, ServiceLines becomes
     * ServiceLine, and a name with no trailing s is unchanged.
     */
    private String depluralize(String name) {
        if (StringUtils.endsWithIgnoreCase(name, "uantities")) {
            name = StringUtils.replace(name, "uantities", "uantity");
        }
        if (StringUtils.endsWithIgnoreCase(name, "Qties")) {
            name = StringUtils.replace(name, "Qties", "Qty");
        } else if (StringUtils.endsWith(name, "s")) {
            name = StringUtils.left(name, name.length() - 1);
        }
        return name;
    }

    public ConversionSchema conversionSchema() {
        return conversionSchema;
    }

    public JsonToCsvConverter(ConversionSchema conversionSchema) {
        this.conversionSchema = conversionSchema;
    }
}
