package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.legacyparser.ElementWithChildrenDictionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A segment or a composite element: an id and the elements read from the "properties" of its node,
 * in schema order.
 */
@Getter
@ToString(callSuper = true)
@Accessors(fluent = true)
public abstract class SegOrCompositeElementSchema extends SchemaComponent implements OpenEdiNames {

  private final List<ElementSchema> elements = new ArrayList<>();

  /**
   * @param idFieldName the property that holds the id of the segment or composite
   */
  protected SegOrCompositeElementSchema(String name, JsonNode jsonNode, TransactionSchema schema, String idFieldName) {
    this.schemaName = name;
    this.id = jsonNode.path(idFieldName).asText();
    this.name = OpenEdiUtils.fixUpSegmentName(id, OpenEdiUtils.nodeNameToEdiNameAfterPrefix(name));

    final Iterator<Map.Entry<String, JsonNode>> propsIter = jsonNode.path(PROPERTIES_FIELD_NAME).fields();
    while (propsIter.hasNext()) {
      final Map.Entry<String, JsonNode> prop = propsIter.next();
      if (!ElementSchema.isElement(prop.getValue())) {
        continue;
      }
      final ElementSchema eltSchema = ElementSchema.fromJsonNode(prop.getKey(), prop.getValue(), schema);
      addElement(eltSchema);
    }
  }

  protected SegOrCompositeElementSchema(String name) {
    this.name = name;
    this.schemaName = name;
    this.id = name;
  }

  /**
   * Adds the element as the next one. An element without a position gets the one after the last
   * element: segment elements count from 1 (0 is the segment id), composite elements from 0.
   */
  public void addElement(ElementSchema eltSchema) {
    if (eltSchema.position() < 0) {
      eltSchema.position(firstPosition() + elements.size());
    }
    elements.add(eltSchema);
  }

  /** The position of the first element. */
  protected int firstPosition() {
    return 0;
  }

  public List<ElementWithChildrenDictionary> eltsToLegacyElementDictionaries() {
    final List<ElementWithChildrenDictionary> eltDicts = new ArrayList<>();
    for (ElementSchema eltSchema : elements) {
      eltDicts.add(eltSchema.toLegacyElementDictionary());
    }
    return eltDicts;
  }
}
