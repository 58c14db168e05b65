/*
 * Loads CSV conversion schemas from a file whose parser format is chosen by its name, and hands
 * out copies of them fitted to a transaction type. Loading takes the file name from an environment
 * variable or a default. It looks first relative to the working directory, then in a conf
 * directory, and parses the whole file as a list of ConversionSchema. Lookup maps INST and DENTAL
 * to PROF and picks a schema by type and optional name. It then merges in that schema's base
 * schema by name and prepares the result with a header object, excluded fields and object schemas.
 * findSchema can also add row-per-item list schemas before it initialises the meta fields.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import hdi.edi.legacyparser.TransactionType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Accessors(fluent = true)
@ToString
@Slf4j
public class SchemaHolder {

    public static final String DEFAULT_SCHEMA_FILE_NAME = "csv_conversion.yaml";

    public static final String CONFIG_DIR = "conf";
    public static final String APP_HOME_ENV = "APP_HOME";
    public static final String CONF_DIR_ENV = "EDI_CONVERT_CONF_DIR"; // where the conf dir with conversion schemas is
    public static final String SCHEMA_FILE_ENV = "CSV_CONVERSION_CONFIG_FILE";

    @Getter private File schemaFile;
    private List<ConversionSchema> schemas;

    public SchemaHolder() {
        this.schemas = new ArrayList<>();
    }

    /**
     * findSchemaWithoutPrep has already prepared the copy with the mapped type, and this prepares
     * it again with the caller's own type. For INST or DENTAL, the last transactionTypeInUse
     * written is therefore INST or DENTAL, not PROF.
     */
    private ConversionSchema findSchemaAndPrep(TransactionType transactionType, String name) {
        var matchedSchema = findSchemaWithoutPrep(transactionType, name);
        return prepSchema(matchedSchema, transactionType);
    }

    private ConversionSchema findSchemaWithoutPrep(TransactionType transactionType, String name) {
        if (transactionType == TransactionType.INST || transactionType == TransactionType.DENTAL)
            transactionType = TransactionType.PROF; // inst, dental and prof share the same CSV schemas
        ConversionSchema matchedSchema = null;
        for (var schema : schemas) {
            // A null name matches any schema of the type. The loop has no break, so when several
            // schemas match, the one listed last in the file is used.
            if (schema.matchesTransactionType(transactionType) &&
                    (name == null || StringUtils.equalsIgnoreCase(schema.name(), name))) {
                matchedSchema = schema;
            }
        }
        if (matchedSchema == null) {
            throw new CsvConversionException("Didn't find CSV schema for transaction type %s and name %s in %s",
                    transactionType, name, schemaFile.getAbsolutePath());
        }
        // Merging and preparing act on a new ConversionSchema built from the match, not on the
        // object kept in schemas.
        matchedSchema = new ConversionSchema(matchedSchema);
        inheritFromBase(matchedSchema, transactionType);
        return prepSchema(matchedSchema, transactionType);
    }

    /**
     * Matches by name only, ignoring case and transaction type.
     */
    public boolean hasSchema(String schemaName) {
        for (var schema : schemas) {
            if (StringUtils.equalsIgnoreCase(schema.name(), schemaName))
                return true;
        }
        return false;
    }

    /**
     * Returns the first schema in load order whose name starts with prefix and contains the given
     * text, both compared ignoring case, or null if none does.
     */
    public String findMatchingSchemaName(String prefix, String contains) {
        for (var schema : schemas) {
            if (StringUtils.startsWithIgnoreCase(schema.name(), prefix)
                    && StringUtils.containsIgnoreCase(schema.name(), contains))
                return schema.name();
        }
        return null;
    }

    private ConversionSchema prepSchema(ConversionSchema sourceSchema, TransactionType transactionType) {
        sourceSchema.headerObject(getObjectForHeader(transactionType));
        sourceSchema.excludedFields().addAll(IncludedExcludedFields.getExcludedFields(transactionType));
        IncludedExcludedFields.populateObjectSchemas(sourceSchema, transactionType);
        sourceSchema.transactionTypeInUse(transactionType);
        return sourceSchema;
    }

    private void inheritFromBase(ConversionSchema schema, TransactionType transactionType) {
        if (schema.baseName() != null) {
            // The base is looked up by name for the same mapped type through this same method. It
            // is therefore copied, merged with its own base and prepared before it is merged in.
            ConversionSchema baseSchema = findSchemaWithoutPrep(transactionType, schema.baseName());
            schema.mergeFromBaseSchema(baseSchema);
        }
    }

    public ConversionSchema findSchema(TransactionType transactionType) {
        // With no name given, the schema named default is requested, so the file needs one for
        // each type looked up this way.
        return findSchema("default", transactionType);
    }

    public ConversionSchema findSchema(String schemaName, TransactionType transactionType) {
        return findSchema(schemaName, transactionType, List.of());
    }

    public ConversionSchema findSchema(String schemaName, TransactionType transactionType, List<String> listNamesAsRows) {
        ConversionSchema schema = findSchemaAndPrep(transactionType, schemaName);
        // Each listed name gets an extra ROWS list schema appended after any existing one for that
        // list. The existing schema stays in listSchemas; only its repeat fields and
        // repeat-each-row entries are copied over.
        if (listNamesAsRows != null && !listNamesAsRows.isEmpty()) {
            for (var listName : listNamesAsRows) {
                var newListSchema = new ListConversionSchema(listName, ListConversionStrategy.ROWS);
                var existingListSchema = schema.getListSchema(listName);
                if (existingListSchema != null) {
                    newListSchema.setRepeatFields(existingListSchema.repeatFields());
                    newListSchema.repeatEachRow().addAll(existingListSchema.repeatEachRow());
                }
                schema.listSchemas().add(newListSchema);
            }
        }
        // meta field schema may change from list included or not, init after it's applied
        schema.initMeta(listNamesAsRows);
        return schema;
    }

    /**
     * The header object is a blank PaymentCsv or ClaimCsv built from an empty model object; every
     * other type gets null.
     */
    private Object getObjectForHeader(TransactionType transactionType) {
        Object o;
        switch (transactionType) {
            case PAYMENT -> o = new PaymentCsv();
            case INST, PROF, DENTAL -> o = new ClaimCsv();
            default -> o = null;
        }
        return o;
    }

    public void addSchema(ConversionSchema schema) {
        schemas.add(schema);
    }

    public static SchemaHolder loadSchemas() {
        // For example, with the variable unset, csv_conversion.yaml is tried in the working
        // directory and then under the conf directory chosen by getConfigDir.
        String conversionSchemaPath = System.getenv(SCHEMA_FILE_ENV);
        if (conversionSchemaPath == null) {
            conversionSchemaPath = DEFAULT_SCHEMA_FILE_NAME;
        }
        return loadSchemas(conversionSchemaPath);
    }

    public static SchemaHolder loadSchemas(String schemaFileName) {
        File schemaFile = new File(schemaFileName);
        if (schemaFile.exists()) {
            return readSchema(schemaFile);
        }
        File confDir = getConfigDir();
        schemaFile = new File(confDir, schemaFileName);
        if (!schemaFile.exists()) {
            throw new CsvConversionException("CSV conversion schema file %s does not exist", schemaFile.getAbsolutePath());
        }
        return readSchema(schemaFile);
    }

    /**
     * Picks the directory in this order: EDI_CONVERT_CONF_DIR, then APP_HOME/conf, then conf
     * relative to the working directory. It fails if the chosen directory does not exist and does
     * not go on to the next option.
     */
    private static File getConfigDir() {
        String confDirPath = System.getenv(CONF_DIR_ENV);
        File configDir;
        if (confDirPath != null) {
            configDir = new File(confDirPath);
        } else {
            String appHomePath = System.getenv(APP_HOME_ENV);
            if (appHomePath != null) {
                configDir = new File(appHomePath, CONFIG_DIR);
            } else {
                configDir = new File(CONFIG_DIR);
            }
        }
        if (!configDir.exists()) {
            throw new CsvConversionException("The 'conf' directory containing conversion schemas does not exist. Define %s environment variable with its location. Tried: %s",
                    CONF_DIR_ENV, configDir.getAbsolutePath());
        }
        return configDir;
    }

    /**
     * Lombok's SneakyThrows lets an IOException from opening or reading the file escape without
     * being declared. schemaFile is set only on this path, after parsing succeeds.
     */
    @SneakyThrows
    public static SchemaHolder readSchema(File schemaFile) {
        try (var reader = new BufferedReader(new FileReader(schemaFile))) {
            var schemaHolder = SchemaHolder.readSchema(reader, SchemaFileFormat.fromFileName(schemaFile.getName()));
            schemaHolder.schemaFile = schemaFile;
            return schemaHolder;
        }
    }

    @SneakyThrows
    private static SchemaHolder readSchema(Reader reader, SchemaFileFormat schemaFileFormat) {
        // The mapper's factory comes from the file format. INCLUDE_SOURCE_IN_LOCATION makes
        // Jackson include source content in the location of parse errors. The top level of the
        // file must be a list of schemas.
        ObjectMapper mapper = JsonMapper.builder(schemaFileFormat.jsonFactory())
                .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
                .build();
        List<ConversionSchema> schemas = mapper.readValue(reader, new TypeReference<List<ConversionSchema>>() {
        });
        SchemaHolder schemaHolder = new SchemaHolder();
        for (var schema : schemas) {
            schemaHolder.addSchema(schema);
        }
        return schemaHolder;
    }
}
