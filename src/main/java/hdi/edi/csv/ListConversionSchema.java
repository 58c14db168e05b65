/*
 * Configures how JSON arrays whose names match its glob patterns are turned into CSV; Jackson
 * binds it through fields and setters. It chooses between rows and column groups and sets the
 * number of column groups, the prefix and the output flag. It also names the fields that are
 * copied from this list into its child lists' rows.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import hdi.util.GlobUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ListConversionSchema {
    private final Set<String> names = new LinkedHashSet<>();
    private String prefix;
    private boolean isDisabled;
    private ListConversionStrategy strategy = ListConversionStrategy.COLUMNS;
    /**
     * Three column groups by default; setStrategy lowers this to one whenever ROWS is chosen,
     * including from the constructor.
     */
    private int numberOfColumnRepeats = 3;
    @JsonProperty("output")
    private boolean isWriteOutput = true;
    private final Set<String> repeatFields = new LinkedHashSet<>();
    private final Set<String> repeatEachRow = new LinkedHashSet<>();

    public ListConversionSchema(String listName, ListConversionStrategy strategy) {
        this.names.add(listName);
        setStrategy(strategy);
    }

    @JsonSetter
    public void setStrategy(ListConversionStrategy strategy) {
        this.strategy = strategy;
        if (strategy == ListConversionStrategy.ROWS) {
            numberOfColumnRepeats = 1;
        }
    }

    @JsonSetter
    public void setRepeatFields(Collection<String> repeatFields) {
        this.repeatFields.clear();
        this.repeatFields.addAll(repeatFields);
    }

    @JsonSetter
    public void setNames(Collection<String> namesToSet) {
        for (String name : namesToSet) {
            if (StringUtils.equalsIgnoreCase("Main", name)) {
                setStrategy(ListConversionStrategy.ROWS);
            }
            names.add(name);
        }
    }

    public boolean matches(String name) {
        return GlobUtils.matchesOneOfPatterns(name, names);
    }

    public ListConversionSchema() {}

    public Set<String> names() {
        return names;
    }

    public String prefix() {
        return prefix;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public ListConversionStrategy strategy() {
        return strategy;
    }

    public int numberOfColumnRepeats() {
        return numberOfColumnRepeats;
    }

    public boolean isWriteOutput() {
        return isWriteOutput;
    }

    public Set<String> repeatFields() {
        return repeatFields;
    }

    public Set<String> repeatEachRow() {
        return repeatEachRow;
    }

    @Override
    public String toString() {
        return "ListConversionSchema(" +
                "names=" + names() +
                ", prefix=" + prefix() +
                ", isDisabled=" + isDisabled() +
                ", strategy=" + strategy() +
                ", numberOfColumnRepeats=" + numberOfColumnRepeats() +
                ", isWriteOutput=" + isWriteOutput() +
                ", repeatFields=" + repeatFields() +
                ", repeatEachRow=" + repeatEachRow() +
                ')';
    }
}
