package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.legacyparser.EdiDataType;
import hdi.edi.legacyparser.ElementWithChildrenDictionary;
import hdi.edi.legacyparser.FieldMeta;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an element in the original schema. As such, loses info about hierarchy.
 */
@Getter
@NoArgsConstructor
@Accessors(fluent = true)
@ToString(exclude = "enumValues")
public class ElementSchema {
  private static final Logger log = LoggerFactory.getLogger(ElementSchema.class);

  public static final String ELEMENT_ID = "x-openedi-element-id";

  /**
   * Stays -1 until set, and toLegacyElementDictionary passes it as the index unchanged.
   */
  @Setter
  private int position = -1;
  private boolean isArray = false;

  private Integer maxLength;
  private Integer minLength;
  private Integer scale; // -1 means empty
  private EdiDataType type;
  private String format;
  private String elementId;
  private String name; // Formats name from JSON schema to EDI standard
  private String schemaName; // Original schema name
  private final Set<String> enumValues = new LinkedHashSet<>();
  private CompositeElementSchema compositeElement;

  @Setter
  private boolean isRequired = false;

  // TODO: Ideally, we should query Schema and will always get scale 0 or more
  public int scale() {
    // An unparsed scale is reported as -1. For example, valueElement() never sets scale, so
    // scale() returns -1.
    return scale == null ? -1 : scale;
  }

  /**
   * Used for synthetic elements, where the id, schema name and EDI name are all the given name.
   */
  ElementSchema(String name, EdiDataType type) {
    this.name = name;
    this.type = type;
    this.elementId = name;
    this.schemaName = name;
  }

  /**
   * This doesn't return null. This will always return a value or throw.
   */
  public static ElementSchema fromJsonNode(String name, JsonNode elementNode, TransactionSchema schema) {
    final ElementSchema eltSchema = new ElementSchema();
    eltSchema.schemaName = name;
    // Prefix handling runs first and fix-up second. Both work on the result of the previous step.
    eltSchema.name = OpenEdiUtils.nodeNameToEdiNameBeforePrefix(name);
    eltSchema.name = OpenEdiUtils.fixUpName(eltSchema.name);
    // A missing element id yields null, not an empty string.
    eltSchema.elementId = elementNode.path(ELEMENT_ID).asText(null);

    //  elementNode:{
    //    "$ref":"#/components/schemas/X12-837-000-T-composite_health_care_diagnosis_code"
    //  },
    if (elementNode.has("$ref")) {
      // A $ref can fill enumValues or set type to COMPOSITE. A type set here survives the format
      // lookup below, which only fills a null type. An allOf node can still change it to ENUM.
      eltSchema.resolveRef(elementNode, schema);
    }

    // "items": {
    //    "$ref": "#/components/schemas/X12-837-000-T-composite_funds_amount"
    // },
    if (elementNode.has("items")) {
      final JsonNode itemsNode = elementNode.get("items");
      if (itemsNode.has("$ref")) {
        eltSchema.resolveRef(itemsNode, schema);
        if (eltSchema.compositeElement != null) {
          eltSchema.compositeElement.isArray(true);
        } else {
          log.warn("We expected a composite element!");
        }
      } else {
        // Items without a $ref are treated as a plain string array, with no composite.
        eltSchema.isArray = true;
        eltSchema.type = EdiDataType.STRING;
      }
    } else {

      // Runs before the format lookup so that an allOf-derived ENUM type is not replaced by the
      // format's type.
      eltSchema.parseCodeRefs(name, elementNode, schema);

      //"type":"number",
      //"format":"NM9,Maximum digit size of 9"
      final String format = elementNode.path("format").asText();

      if (eltSchema.type == null) {
        eltSchema.type = EdiDataType.fromOpenEdiFormat(format);
      }
      // An absent bound becomes -1 on this path. On the items path the lengths stay null.
      eltSchema.minLength = elementNode.path("minLength").asInt(-1);
      eltSchema.maxLength = elementNode.path("maxLength").asInt(-1);

      eltSchema.scale = EdiDataType.extractScale(format);

      // A TELCO numeric with scale 0 and maxLength 10 or more is read as a string. For example,
      // maxLength 10 and scale 0 becomes STRING. A maxLength of -1 never qualifies.
      if (StringUtils.startsWithIgnoreCase(format, EdiDataType.TELCO_FORMAT_PREFIX) &&
          eltSchema.type == EdiDataType.NUMERIC &&
          eltSchema.scale() == 0 &&
          eltSchema.maxLength >= 10) {
        log.debug("Implicitly setting string data type for {}", name);
        eltSchema.type = EdiDataType.STRING;
      }
    }

    return eltSchema;
  }

  /**
   * A required string element named "value", with position -1 and no length bounds.
   */
  public static ElementSchema valueElement() {
    final ElementSchema eltSchema = new ElementSchema();
    eltSchema.type = EdiDataType.STRING;
    eltSchema.name = "value";
    eltSchema.isRequired = true;
    return eltSchema;
  }

  /**
   * Add element schema components (including codes) for schema refs within 'allOf' property.
   */
  private void parseCodeRefs(String name, JsonNode elementNode, TransactionSchema schema) {
    final JsonNode allOfNode = elementNode.get("allOf");
    if (allOfNode != null) {
      // Any allOf makes the element ENUM, even when none of its refs resolve to enum values.
      type = EdiDataType.ENUM;
      if (allOfNode.isArray()) {
        final Iterator<JsonNode> refsIter = allOfNode.elements();
        while (refsIter.hasNext()) {
          final JsonNode refNode = refsIter.next();
          resolveRef(refNode, schema);
        }
      } else {
        resolveRef(allOfNode, schema);
      }

      if (enumValues.isEmpty()) {
        log.warn("allOf node without refs inside {}", name);
      }
    }
  }

  /**
   * Add element schema components for schema refs within $ref property.
   */
  private void resolveRef(JsonNode refNode, TransactionSchema schema) {
    final String ref = refNode.path("$ref").asText();
    final SchemaComponent schemaComp = schema.findSchemaComponentByRef(ref);
    // Refs that resolve to null or to another component kind leave the element unchanged.
    if (schemaComp instanceof EnumSchema enumSchema) {
      // Values accumulate across all refs. The set drops duplicates and keeps first-seen order.
      enumValues.addAll(enumSchema.enumValues());
    } else if (schemaComp instanceof CompositeElementSchema compositeElementSchema) {
      type = EdiDataType.COMPOSITE;
      compositeElement = compositeElementSchema;
    }
  }

  /**
   * Returns true if the provided node is a valid element schema node in OpenEDI JSON schema
   */
  public static boolean isElement(JsonNode jsonNode) {
    return jsonNode.has(ELEMENT_ID) || jsonNode.has("$ref") || jsonNode.has("type"); // elements inside arrays have only "type": "string"
  }

  // TODO: This should happen automatically via parsing the schema
  // TODO: Can avoid if we switch to the new parsing mechanism (will need to modify it to support hierarchical
  //       structure for easier processing).
  public ElementWithChildrenDictionary toLegacyElementDictionary() {
    final ElementWithChildrenDictionary eltDict = new ElementWithChildrenDictionary();
    // A maxLength of -1 is passed on as the length. Only null skips it.
    eltDict.ediDataType(type).jsonName(name).setIndex(position);
    if (maxLength != null) {
      eltDict.length(maxLength);
    }
    eltDict.isArray(isArray);

    if (compositeElement != null) {
      final List<ElementWithChildrenDictionary> subEltDicts = compositeElement.eltsToLegacyElementDictionaries();
      eltDict.setSubElements(subEltDicts);
    }

    return eltDict;
  }

  public FieldMeta toFieldMeta() {
    // Always tagged NCPDP. The scale goes through scale(), so it is -1 when absent.
    return new FieldMeta(InputStandardType.NCPDP, name, type, scale());
  }
}
