/*
 * Configures one kind of JSON object, matched by glob patterns on its names, and decides which of
 * its fields the converter walks. The converter looks it up by the object's raw JSON key and tests
 * raw field names against it; an empty include set means all fields.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.util.GlobUtils;

import java.util.LinkedHashSet;
import java.util.Set;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ObjectConversionSchema {
    private final Set<String> names = new LinkedHashSet<>();
    private String prefix;
    private boolean isDisabled;
    private final Set<String> includedFields = new LinkedHashSet<>();
    private final Set<String> excludedFields = new LinkedHashSet<>();

    public ObjectConversionSchema(String listName) {
        this.names.add(listName);
    }

    public boolean isFieldIncluded(String fieldName) {
        // An empty include set lets every field through. Exclusion is checked separately, so a
        // field listed in both sets is dropped.
        if (includedFields.isEmpty()) {
            return true;
        } else {
            return includedFields.contains(fieldName);
        }
    }
    public boolean isFieldExcluded(String fieldName) {
        if (excludedFields.isEmpty()) {
            return false;
        } else {
            return excludedFields.contains(fieldName);
        }
    }

    public void addIncludedFields(String fieldsStr) {
        // Adds to any fields already present; CsvUtils.stringListToSet turns the string into a set
        // of names.
        includedFields.addAll(CsvUtils.stringListToSet(fieldsStr));
    }

    public boolean matches(String name) {
        return GlobUtils.matchesOneOfPatterns(name, names);
    }

    public ObjectConversionSchema() {}

    public Set<String> names() {
        return names;
    }

    public String prefix() {
        return prefix;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public Set<String> includedFields() {
        return includedFields;
    }

    public Set<String> excludedFields() {
        return excludedFields;
    }

    @Override
    public String toString() {
        return "ObjectConversionSchema(" +
                "names=" + names() +
                ", prefix=" + prefix() +
                ", isDisabled=" + isDisabled() +
                ", includedFields=" + includedFields() +
                ", excludedFields=" + excludedFields() +
                ')';
    }
}
