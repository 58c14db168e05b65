package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * A segment of the schema. Its codes are the values allowed in the element that tells segments with
 * the same id apart, as the parser reads it: the first element, or HL03 for HL segments.
 */
@Getter
@ToString(callSuper = true)
@Accessors(fluent = true)
public class SegSchema extends SegOrCompositeElementSchema {

  /** The position of the code element of segments that don't carry it first. */
  private static final Map<String, Integer> CODE_POSITION_BY_SEG_ID = Map.of("HL", 3);

  private final Set<String> codes = new LinkedHashSet<>();

  /**
   * Create a segment if the input JsonNode is one.
   *
   * @return a segment or null if the node has no segment id
   */
  public static SegSchema fromJsonNode(String name, JsonNode jsonNode, TransactionSchema schema) {
    if (!jsonNode.has(SEGMENT_ID_FIELD_NAME)) {
      return null;
    }
    return new SegSchema(name, jsonNode, schema);
  }

  protected SegSchema(String name, JsonNode jsonNode, TransactionSchema schema) {
    super(name, jsonNode, schema, SEGMENT_ID_FIELD_NAME);
    final int codePosition = CODE_POSITION_BY_SEG_ID.getOrDefault(id, 1);
    for (ElementSchema eltSchema : elements()) {
      if (eltSchema.position() == codePosition) {
        codes.addAll(eltSchema.enumValues());
      }
    }
  }

  @Override
  protected int firstPosition() {
    return 1;
  }

  /**
   * The element with the given element id, e.g. the NCPDP field id "C2"; null if there is none.
   */
  public ElementSchema findElementById(String elementId) {
    for (ElementSchema eltSchema : elements()) {
      if (StringUtils.equals(eltSchema.elementId(), elementId)) {
        return eltSchema;
      }
    }
    return null;
  }
}
