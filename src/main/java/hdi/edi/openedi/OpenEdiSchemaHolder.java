package hdi.edi.openedi;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the OpenEDI schema of a transaction among the schemas shipped on the classpath in
 * {@value #SCHEMA_RESOURCE_DIR}: "&lt;transaction id&gt;-&lt;version&gt;.json" (an X12 transaction by
 * ST01 and ST03, e.g. "277-005010X212.json"), else "&lt;transaction id&gt;.json" (an NCPDP
 * transaction code, e.g. "B1.json"). A schema is read once and shared.
 */
public class OpenEdiSchemaHolder {
  private static final Logger log = LoggerFactory.getLogger(OpenEdiSchemaHolder.class);

  public static final String SCHEMA_RESOURCE_DIR = "/openedi/";

  private static final Map<String, Optional<TransactionSchema>> schemasByResourceName = new ConcurrentHashMap<>();
  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * @param transactionId the X12 transaction set id (ST01) or the NCPDP transaction code
   * @param messageVersion the X12 implementation convention reference (ST03); may be null
   * @return the schema or null if none is shipped
   */
  public TransactionSchema getSchema(String transactionId, String messageVersion) {
    if (StringUtils.isBlank(transactionId)) {
      return null;
    }
    TransactionSchema schema = null;
    if (StringUtils.isNotBlank(messageVersion)) {
      schema = getSchemaByResourceName(transactionId.trim() + "-" + messageVersion.trim());
    }
    if (schema == null) {
      schema = getSchemaByResourceName(transactionId.trim());
    }
    if (schema == null) {
      log.debug("No OpenEDI schema for transaction {} version {}", transactionId, messageVersion);
    }
    return schema;
  }

  private TransactionSchema getSchemaByResourceName(String name) {
    return schemasByResourceName.computeIfAbsent(name, this::loadSchema).orElse(null);
  }

  @SneakyThrows
  private Optional<TransactionSchema> loadSchema(String name) {
    final String path = SCHEMA_RESOURCE_DIR + name + ".json";
    try (InputStream in = OpenEdiSchemaHolder.class.getResourceAsStream(path)) {
      if (in == null) {
        return Optional.empty();
      }
      log.debug("Loading OpenEDI schema {}", path);
      return Optional.of(new TransactionSchema(mapper.readTree(in)));
    }
  }
}
