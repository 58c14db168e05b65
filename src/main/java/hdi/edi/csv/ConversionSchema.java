/*
 * Describes how converted claim or payment JSON becomes CSV lists: the transaction-type patterns
 * that select it, the separator and null text, the field filters and the per-list schemas. After
 * construction from JSON, a schema may be merged with a base schema and given a header object.
 * initMeta then serializes that header object and stores the header row of each enabled list in
 * headers. Later calls read headers, resolve list and object schemas, and cache a
 * ListConversionMeta per list name. The converter, output manager and context all share one schema
 * instance.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hdi.edi.legacyparser.TransactionType;
import hdi.util.GlobUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@ToString
@Accessors(fluent = true)
@Getter
@NoArgsConstructor
public class ConversionSchema {

    private static final Logger log = LoggerFactory.getLogger(ConversionSchema.class);

    public static final String HEADER_LIST_NAME = "Main";
    public static final String LINE_LIST_NAME = "Lines";

    public static final String DEFAULT_SCHEMA_NAME = "default";
    public static final String SINGLE_FILE_SCHEMA_NAME = "lines-with-header-repeat-first-row";
    public static final String SINGLE_FILE_REPEAT_ALL_SCHEMA_NAME = "lines-with-header-repeat-each-row";
    public static final String HEADER_ONLY_SCHEMA_NAME = "header-only";
    public static final String KEY_FIELDS_SCHEMA_NAME = "key-fields";
    public static final List<String> DEFAULT_SINGLE_FILE_LIST_NAMES = List.of(LINE_LIST_NAME);

    public static final ListConversionSchema DEFAULT_LIST_CONVERSION_SCHEMA = new ListConversionSchema();
    public static final ObjectConversionSchema DEFAULT_OBJECT_CONVERSION_SCHEMA = new ObjectConversionSchema();
    public static final ListConversionSchema DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA = new ListConversionSchema(HEADER_LIST_NAME, ListConversionStrategy.ROWS);
    static {
        // The single-file Main list schema puts "*" into repeatFields and these three names into
        // repeatEachRow.
        DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA.repeatFields().add("*");
        DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA.repeatEachRow().addAll(Set.of("Id", "PatientControlNumber", "PayerControlNumber"));
    }

    @JsonProperty(required = true)
    private List<String> transactionTypes = new ArrayList<>();

    /**
     * When true, CsvConverter writes each list's header row as soon as it is constructed.
     */
    private boolean isOutputHeaders = true;

    @JsonProperty(required = true)
    private String name;

    /**
     * Read by callers that look up a base schema to merge in through mergeFromBaseSchema.
     */
    private String baseName;

    private String separator;
    private String nullValue;
    /**
     * Defaults to the empty string, so mergeFromBaseSchema copies the base value only when JSON
     * explicitly sets this to null.
     */
    private String pathDelimiter = "";

    private Set<String> excludedFields = new LinkedHashSet<>();
    private Set<String> includedFields = new LinkedHashSet<>();

    private Map<String, JsonNode> headerJsonForLists = new HashMap<>();
    @Setter
    private Object headerObject; // ready to be used for JSON serial of the header for this schema
    private List<ListConversionSchema> listSchemas = new ArrayList<>();

    @Setter
    private TransactionType transactionTypeInUse;
    @Setter
    private Map<String, List<Object>> headers = new HashMap<>();
    /**
     * Filled lazily by getListMeta, one entry per list name requested.
     */
    private Map<String, ListConversionMeta> listMetas = new HashMap<>();

    private Map<String, ObjectConversionSchema> objectSchemasByName = new HashMap<>();

    /**
     * Copies into new collections, but the list schemas, header lists, metas and object schemas
     * inside them are the same objects as in the source. The included and excluded sets become
     * HashSets, so they no longer keep insertion order.
     */
    public ConversionSchema(ConversionSchema anotherSchema) {
        this.name = anotherSchema.name;
        this.baseName = anotherSchema.baseName;
        this.transactionTypes = new ArrayList<>(anotherSchema.transactionTypes);
        this.transactionTypeInUse = anotherSchema.transactionTypeInUse;
        this.isOutputHeaders = anotherSchema.isOutputHeaders;
        this.separator = anotherSchema.separator;
        this.nullValue = anotherSchema.nullValue;
        this.pathDelimiter = anotherSchema.pathDelimiter;
        this.includedFields = new HashSet<>(anotherSchema.includedFields);
        this.excludedFields = new HashSet<>(anotherSchema.excludedFields);

        this.listSchemas = new ArrayList<>(anotherSchema.listSchemas);
        this.headers = new HashMap<>(anotherSchema.headers);
        this.headerObject = anotherSchema.headerObject;

        this.listMetas = new HashMap<>(anotherSchema.listMetas);
        this.headerJsonForLists = new HashMap<>(anotherSchema.headerJsonForLists);
        this.objectSchemasByName = new HashMap<>(anotherSchema.objectSchemasByName);
    }

    /**
     * Fills only the separator, null value and path delimiter that are still unset, and adds the
     * base's field filters. Base list schemas go first and this schema's own come after. Because
     * getListSchema keeps the last match, an own schema overrides a base schema that matches the
     * same list.
     */
    public void mergeFromBaseSchema(ConversionSchema anotherSchema) {
        if (this.separator == null) { this.separator = anotherSchema.separator; }
        if (this.nullValue == null) { this.nullValue = anotherSchema.nullValue; }
        if (this.pathDelimiter == null) { this.pathDelimiter = anotherSchema.pathDelimiter; }

        excludedFields.addAll(anotherSchema.excludedFields);
        includedFields.addAll(anotherSchema.includedFields);
        var combinedListSchemas = new ArrayList<>(anotherSchema.listSchemas);
        combinedListSchemas.addAll(this.listSchemas);
        this.listSchemas = combinedListSchemas;
    }

    /**
     * An unset separator means a comma and an unset null value means empty text. Both stay null in
     * the fields, so mergeFromBaseSchema can still tell that they were never set.
     */
    public String separator() { if (separator == null) { return ","; } return separator; }
    public String nullValue() { if (nullValue == null) { return ""; } return nullValue; }

    /**
     * Tries each pattern against the EDI code first and then against the enum name, so either form
     * may appear in transactionTypes.
     */
    public boolean matchesTransactionType(TransactionType transactionType) {
        boolean matches = GlobUtils.matchesOneOfPatterns(transactionType.ediCode(), transactionTypes);
        if (! matches) {
            matches = GlobUtils.matchesOneOfPatterns(transactionType.name(), transactionTypes);
        }
        return matches;
    }

    /**
     * headerObject must be set first, because header rows come from converting its JSON tree. A
     * null or empty enabledLists is swapped for a fresh list, so the caller's collection is never
     * changed. It is then filled with every list whose resolved schema allows output. An
     * explicitly named list with no header row fails with CsvConversionException. Entries are put
     * into headers without clearing it first.
     */
    void initMeta(Collection<String> enabledLists) {
        var jsonConverter = new JsonToCsvConverter(this);

        JsonNode rootNode = CsvConverter.JSON_SERIALIZER_FOR_CSV.valueToTree(headerObject);
        var conversionResults = jsonConverter.createHeaders((ObjectNode) rootNode);
        Map<String, List<Object>> allListsHeaders = conversionResults.getTopRows();

        if (enabledLists == null || enabledLists.isEmpty()) {
            enabledLists = new ArrayList<>();
        }

        if (enabledLists.isEmpty()) {
            Set<String> allListNames = allListsHeaders.keySet();
            for (String listName : allListNames) {
                ListConversionSchema listSchema = getListSchema(listName);
                if (listSchema.isWriteOutput()) { // only enable if we are allowed to write it out
                    enabledLists.add(listName);
                }
            }
        }

        for (String listName : enabledLists) {
            List<Object> listHeaders = allListsHeaders.get(listName);
            if (listHeaders == null) {
                throw new CsvConversionException("List '%s' is not defied in the schema for transaction %s", listName, transactionTypeInUse);
            }
            headers.put(listName, listHeaders);
        }
    }

    /**
     * Every schema is checked and the last one that matches and is not disabled wins. For example,
     * with [base "Lines", own "Lines"] the own schema is returned. If nothing matches, the shared
     * default instance is returned, so callers must not change it.
     */
    public ListConversionSchema getListSchema(String listName) {
        ListConversionSchema matchedSchema = DEFAULT_LIST_CONVERSION_SCHEMA;
        int i = 0; // debug only
        for (ListConversionSchema listSchema : listSchemas) {
            log.debug("Matching {} against schema {} {}", listName, listSchema.names(), i);
            if (listSchema.matches(listName) && ! listSchema.isDisabled()) {
                matchedSchema = listSchema;
            }
            i++;
        }
        return matchedSchema;
    }

    public ObjectConversionSchema getObjectSchema(String objectName) {
        ObjectConversionSchema objectSchema = objectSchemasByName.get(objectName);
        if (objectSchema == null) {
            objectSchema = DEFAULT_OBJECT_CONVERSION_SCHEMA;
        }
        return objectSchema;
    }

    public void addObjectSchema(String objectPath, ObjectConversionSchema objectSchema) {
        objectSchemasByName.put(objectPath, objectSchema);
    }

    /**
     * Builds an object schema whose included fields come from the given string and registers it
     * under that key, replacing any earlier entry.
     */
    public void addObjectSchema(String objecKey, String includedFieldsStr) {
        ObjectConversionSchema objSchema = new ObjectConversionSchema();
        objSchema.addIncludedFields(includedFieldsStr);
        objectSchemasByName.put(objecKey, objSchema);
    }

    /**
     * The names come from the headers HashMap, so their order is not defined.
     */
    public List<String> getListNamesForOutput() {
        return new ArrayList<>(headers.keySet());
    }

    /**
     * Matching ignores case, so "lines" is valid when headers holds "Lines". The sorted set is
     * rebuilt on each call.
     */
    public boolean isValidListName(String listName) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(getListNamesForOutput());
        return names.contains(listName);
    }

    /**
     * The first call for a name builds the meta and caches it. The meta receives this schema's own
     * field-filter sets, and later calls reuse it even if listSchemas changes.
     */
    public ListConversionMeta getListMeta(String listName) {
        ListConversionMeta meta = listMetas.get(listName);
        if (meta == null) {
            meta = new ListConversionMeta(listName, getListSchema(listName), excludedFields, includedFields);
            listMetas.put(listName, meta);
        }
        return meta;
    }
}
