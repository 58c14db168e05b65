/*
 * Links a parent component to a child loop, segment or group through a JSON "$ref" path, noting
 * whether the reference is an array and the keys used for legacy dictionaries. fromJsonNode
 * records only the path; parent and child are set later through setters, and LoopSchema copies
 * each reference before making itself the parent. The legacy conversion methods need child to be a
 * SegSchema and parent to be set.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.legacyparser.ElementWithChildrenDictionary;
import hdi.edi.legacyparser.SegmentDictionary;
import hdi.edi.parser.EdiParserException;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@NoArgsConstructor
@Accessors(fluent = true)
@ToString(exclude = "parent", callSuper = true)
public class LoopSegRef extends SchemaComponent implements OpenEdiNames {
  private static final Logger log = LoggerFactory.getLogger(LoopSegRef.class);

  @Setter
  private SchemaComponent parent;
  @Setter
  private SchemaComponent child;
  private String refPath;
  private boolean isArray;
  @Setter
  private String legacyParentKey;
  @Setter
  private String parentSegmentLoopId;
  // Whether this segment ref is the first for the loop (if the loop has multiple segment refs)
  @Setter
  private boolean isLoopFirst;

  /**
   * Shallow copy: parent and child objects are shared with the source, so the copy can be
   * reparented without changing the original.
   */
  public LoopSegRef(LoopSegRef otherRef) {
    super(otherRef);
    this.parent = otherRef.parent;
    this.child = otherRef.child;
    this.refPath = otherRef.refPath;
    this.isArray = otherRef.isArray;
    this.legacyParentKey = otherRef.legacyParentKey;
    this.parentSegmentLoopId = otherRef.parentSegmentLoopId;
    this.isLoopFirst = otherRef.isLoopFirst;

  }

  public SegSchema seg(){
    return (SegSchema) this.child;
  }

  public LoopSchema loop(){
    if (this.parent != null){
      return (LoopSchema) this.parent;
    }

    return null;
  }

  public static LoopSegRef fromJsonNode(final String name, final JsonNode jsonNode) {
    final LoopSegRef loopSegRef = new LoopSegRef();
    loopSegRef.schemaName = name;
    loopSegRef.name = OpenEdiUtils.fixUpSegmentName(null, name);

    // Get the loop name, segment name or segment references
    JsonNode refNode = jsonNode.get("$ref");
    // Without a direct $ref, an "items" wrapper marks an array reference; the type check only
    // logs, so a missing or non-array type still goes on.
    if (refNode == null) {
      // A possible loop reference
      final JsonNode itemsNode = jsonNode.get("items");
      if (itemsNode != null) {
        refNode = itemsNode.get("$ref");
        loopSegRef.isArray = true;
      }
      final JsonNode type = jsonNode.get("type");
      if (type == null || !StringUtils.equalsIgnoreCase(type.asText(), "array")) {
        log.warn("Fount items without array type: {}", loopSegRef);
      }
    }

    if (refNode == null) {
      throw new EdiParserException("Didn't find reference field %s inside the node '%s'",
          "$ref", name);
    }

    final String refVal = refNode.asText();
    loopSegRef.refPath = refVal;

    return loopSegRef;
  }

  /**
   * Takes the loop id from the parent and the element dictionaries from the segment, so both must
   * be set.
   */
  public SegmentDictionary toLegacySegmentDictionary() {
    final String tag = seg().id();
    final String loop = parent().id();
    final SegmentDictionary segDict = new SegmentDictionary(tag, null, loop, name);

    final List<ElementWithChildrenDictionary> eltDicts = seg().eltsToLegacyElementDictionaries();
    segDict.setElements(eltDicts);
    segDict.setParent(legacyParentKey);

    return segDict;
  }

  /**
   * For a segment N1 with codes {"PR"} under loop 1000A this gives N1_PR_1000A, and with no codes
   * N1__1000A; with several codes the set iterator's first one is used.
   */
  public String legacyKey() {
    String code = "";
    if (!seg().codes().isEmpty()) {
      code = seg().codes().iterator().next();
    }
    return seg().id() + "_" + code + "_" + parent.id();
  }
}
