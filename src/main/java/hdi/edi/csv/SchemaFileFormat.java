package hdi.edi.csv;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Format of a CSV conversion schema file, from its extension: YAML for .yaml and .yml, JSON for
 * .json.
 */
public enum SchemaFileFormat {
    YAML,
    JSON;

    public static SchemaFileFormat fromFileName(String fileName) {
        String ext = FilenameUtils.getExtension(fileName);
        if (StringUtils.equalsAnyIgnoreCase(ext, "yaml", "yml")) {
            return YAML;
        }
        if (StringUtils.equalsIgnoreCase(ext, "json")) {
            return JSON;
        }
        throw new CsvConversionException("Unsupported CSV conversion schema file %s; use .yaml, .yml or .json", fileName);
    }

    public JsonFactory jsonFactory() {
        return this == YAML ? new YAMLFactory() : new JsonFactory();
    }
}
