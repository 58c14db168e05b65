/*
 * Gathers the converted values of one record. Root values form the Main list's single row, each
 * sublist path keeps its own rows, and per-list values are kept aside for rows that repeat them.
 * The converter fills the results with add calls. getLists feeds row writing, and getTopRows feeds
 * header creation.
 */
package hdi.edi.csv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsvConversionResults {

    private final List<Object> rootValues = new ArrayList<>();
    private final Map<String, List<Object>> valuesToRepeatForRepeatedRows = new HashMap<>();
    private final Map<String, List<List<Object>>> valuesByListName = new HashMap<>(); // sublist path to data

    public void add(Object val) {
        rootValues.add(val);
    }

    public void add(List<Object> values) {
        rootValues.addAll(values);
    }

    /**
     * The getOrDefault-then-put pair stores a newly created row list before the row is appended,
     * so the first row for a path is not lost.
     */
    public void add(String path, List<Object> values) {
        List<List<Object>> rows = valuesByListName.getOrDefault(path, new ArrayList<>());
        valuesByListName.put(path, rows);
        rows.add(values);
    }

    /**
     * Returns a new outer map. The Main entry is a one-row list holding the live rootValues and
     * replaces any sublist that is also named Main.
     */
    public Map<String, List<List<Object>>> getLists() {
        List<List<Object>> topList = new ArrayList<>(); topList.add(rootValues);
        Map<String, List<List<Object>>> allLists = new HashMap<>(valuesByListName);
        allLists.put(ConversionSchema.HEADER_LIST_NAME, topList);
        return allLists;
    }

    /**
     * Picks the first row of each list, as initMeta expects for header rows, and fails on a list
     * without rows.
     */
    public Map<String, List<Object>> getTopRows() {
        Map<String, List<Object>> listsByName = new HashMap<>();

        listsByName.put(ConversionSchema.HEADER_LIST_NAME, rootValues);
        for (Map.Entry<String, List<List<Object>>> nameAndList: valuesByListName.entrySet()) {
            List<List<Object>> list = nameAndList.getValue();
            String name = nameAndList.getKey();
            if (list.isEmpty()) {
                throw new IllegalStateException("Rows are empty for " + name);
            }
            listsByName.put(name, list.get(0));
        }
        return listsByName;
    }

    /**
     * Returns an immutable empty list when nothing is stored, so callers must not add to the
     * result.
     */
    public List<Object> getRepeatedValues(String listName) {
        List<Object> repeatedVals = valuesToRepeatForRepeatedRows.get(listName);
        if (repeatedVals == null) {
            repeatedVals = List.of();
        }
        return repeatedVals;
    }

    public void addRepeatedField(String listName, Object val) {
        List<Object> repeatedVals = valuesToRepeatForRepeatedRows.getOrDefault(listName, new ArrayList<>());
        repeatedVals.add(val);
        valuesToRepeatForRepeatedRows.put(listName, repeatedVals);
    }

    public void clearRepeatedValues(String listName) {
        valuesToRepeatForRepeatedRows.remove(listName);
    }

    public List<Object> rootValues() {
        return rootValues;
    }

    public Map<String, List<Object>> valuesToRepeatForRepeatedRows() {
        return valuesToRepeatForRepeatedRows;
    }

}
