package hdi.edi.csv;

import java.util.List;

/**
 * Receives the CSV rows of each output list.
 */
public interface OutputMgr {

    void writeRow(String listName, List<Object> row);

    void writeRows(String listName, List<List<Object>> rows);
}
