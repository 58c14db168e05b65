package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns OpenEDI schema node names into EDI names and reads the references of loops and groups.
 * <p>
 * A component name may start with a prefix that ends with '-', e.g. "X12-277-loop_2000a", and an
 * element property name ends with its position in the segment after '_', e.g. "monetary_amount_04".
 */
public final class OpenEdiUtils implements OpenEdiNames {
  private static final Logger log = LoggerFactory.getLogger(OpenEdiUtils.class);

  private static final String PREFIX_SEPARATOR = "-";

  /**
   * The part of an element property name before its position: "monetary_amount_04" gives
   * "monetary_amount". A name without a position stays as it is.
   */
  public static String nodeNameToEdiNameBeforePrefix(String nodeName) {
    return nodeName.replaceFirst("_\\d+$", "");
  }

  /**
   * The part of a component name after its prefix: "X12-277-loop_2000a" gives "loop_2000a". A name
   * without a prefix stays as it is.
   */
  public static String nodeNameToEdiNameAfterPrefix(String nodeName) {
    return StringUtils.substringAfterLast(PREFIX_SEPARATOR + nodeName, PREFIX_SEPARATOR);
  }

  /**
   * Makes an EDI name of a schema name: lower case words joined by '_', e.g. "Product/Service ID"
   * gives "product_service_id".
   */
  public static String fixUpName(String name) {
    final String words = StringUtils.lowerCase(name).replaceAll("[^a-z0-9]+", "_");
    return StringUtils.strip(words, "_");
  }

  /**
   * The EDI name of a segment. A leading segment id is dropped when one is given: ("NM1",
   * "NM1_payer_name") gives "payer_name".
   */
  public static String fixUpSegmentName(String segId, String name) {
    if (segId != null) {
      name = StringUtils.removeStartIgnoreCase(name, segId + "_");
    }
    return fixUpName(name);
  }

  /**
   * Reads the references in the "properties" of a loop or group node, in schema order, each with
   * the component it points to. A reference to a component that is not in the schema is left out.
   */
  public static List<LoopSegRef> getRefsFromNode(SchemaComponent parent, JsonNode node, TransactionSchema schema) {
    final List<LoopSegRef> refs = new ArrayList<>();
    final Iterator<Map.Entry<String, JsonNode>> propsIter = node.path(PROPERTIES_FIELD_NAME).fields();
    while (propsIter.hasNext()) {
      final Map.Entry<String, JsonNode> prop = propsIter.next();
      final LoopSegRef ref = LoopSegRef.fromJsonNode(prop.getKey(), prop.getValue());
      final SchemaComponent child = schema.findSchemaComponentByRef(ref.refPath());
      if (child == null) {
        log.warn("Did not find the component {} referenced by {} in {}", ref.refPath(), prop.getKey(), parent.schemaName());
        continue;
      }
      ref.child(child);
      ref.parent(parent);
      refs.add(ref);
    }
    return refs;
  }

  private OpenEdiUtils() {
  }
}
