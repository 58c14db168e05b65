package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.legacyparser.EdiDataType;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Represents a composite element in the original schema. As such, loses info about hierarchy.
 */
@Getter
@Accessors(fluent = true)
@ToString(callSuper = true)
public class CompositeElementSchema extends SegOrCompositeElementSchema {

  /**
   * The presence of this property is what marks a JSON node as a composite. Without it, create
   * returns null.
   */
  public static final String ID_FIELD_NAME = "x-openedi-composite-id";

  public static final String VALUE_COMPOSITE_NAME = "value";

  // Shared composite that wraps a single string "value" element into an array
  public static final CompositeElementSchema VALUE_COMPOSITE_ELEMENT = new CompositeElementSchema(VALUE_COMPOSITE_NAME);

  private boolean isArray;

  static {
    // Generate the composite item
    final ElementSchema valueEltSchema = new ElementSchema(VALUE_COMPOSITE_NAME, EdiDataType.STRING);
    // This block must stay below the VALUE_COMPOSITE_ELEMENT declaration. Static initializers run
    // in textual order, so moving it up would hit a null instance.
    valueEltSchema.position(0);
    VALUE_COMPOSITE_ELEMENT.addElement(valueEltSchema);
    VALUE_COMPOSITE_ELEMENT.isArray(true);
  }

  /**
   * Create a composite element if the input JsonNode is one.
   *
   * @param name a JSON property name
   * @param jsonNode jsonNode to parse
   * @return a composite element or null if this ain't a composite element
   */
  public static CompositeElementSchema create(final String name, final JsonNode jsonNode, final TransactionSchema schema) {
    // Null is the "not a composite" signal, not an error. Callers test for it.
    if (!jsonNode.has(ID_FIELD_NAME)) {
      return null;
    }
    return new CompositeElementSchema(name, jsonNode, schema);
  }

  protected CompositeElementSchema(final String name, final JsonNode jsonNode, final TransactionSchema schema) {
    super(name, jsonNode, schema, ID_FIELD_NAME);
  }

  protected CompositeElementSchema(String name) {
    super(name);
  }

  /**
   * This is a fluent setter that returns this so calls can be chained, as in the static block.
   */
  public CompositeElementSchema isArray(boolean isArray) {
    this.isArray = isArray;
    return this;
  }

}
