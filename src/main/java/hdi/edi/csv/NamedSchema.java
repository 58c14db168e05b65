/*
 * Lists the predefined schema choices, each paired with the hyphenated name it is known by as a
 * string.
 */
package hdi.edi.csv;

public enum NamedSchema {
    HEADER_ONLY("header-only"),
    LINES_ONLY("lines-only"),
    LINES_REPEAT_HEADER_FIRST_ROW("lines-with-header-repeat-first-row"),
    LINES_REPEAT_HEADER_ALL_ROWS("lines-with-header-repeat-each-row"),
    KEY_FIELDS("key-fields"),
    DEFAULT("default");

    private final String schemaName;

    public String schemaName() {
        return schemaName;
    }

    NamedSchema(final String schemaName) {
        this.schemaName = schemaName;
    }
}
