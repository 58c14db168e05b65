package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OpenEDI schema of one transaction: its components (loops, segments, composites, groups and
 * enums), built from the "components.schemas" of the schema's JSON, and the tree of its loops. The
 * tree's root is the transaction loop, the component with the message id; its loop id is "0000".
 */
@NoArgsConstructor
@Accessors(fluent = true)
public class TransactionSchema implements OpenEdiNames {
  private static final Logger log = LoggerFactory.getLogger(TransactionSchema.class);

  /** The component nodes of the JSON by name, in schema order. */
  private final Map<String, JsonNode> componentNodes = new LinkedHashMap<>();
  /** The components built so far by name. */
  private final Map<String, SchemaComponent> componentsByName = new HashMap<>();
  private final Map<String, LoopSchema> loopsById = new HashMap<>();
  /** How many loops of each id the schema holds; see LoopSchema.makeLoopIdUnique. */
  @Getter
  private final Map<String, Integer> loopCountByLoopId = new HashMap<>();
  private LoopSchema transactionLoop;

  public TransactionSchema(JsonNode schemaNode) {
    final Iterator<Map.Entry<String, JsonNode>> compIter = schemaNode.path(COMPONENTS_FIELD_NAME).path(SCHEMAS_FIELD_NAME).fields();
    compIter.forEachRemaining(e -> componentNodes.put(e.getKey(), e.getValue()));

    for (String name : componentNodes.keySet()) {
      final SchemaComponent comp = findSchemaComponentByRef(COMPONENT_REF_PREFIX + name);
      if (comp instanceof LoopSchema loop && loop.transactionId() != null) {
        transactionLoop = loop;
      }
    }

    if (transactionLoop == null) {
      log.warn("The OpenEDI schema has no transaction loop ({})", LoopSchema.TRAN_LOOP_ID);
    } else {
      linkLoop(transactionLoop);
    }
  }

  /**
   * Registers the loop and its child loops by id and links their segment refs with the segments
   * that are their parents in parsed EDI: the first segment of a loop hangs under the first segment
   * of the parent loop, the other segments under the first segment of their own loop. The first
   * segment of the transaction loop (ST) is top level.
   */
  private void linkLoop(LoopSchema loop) {
    loopsById.put(loop.id(), loop);
    final List<LoopSegRef> segRefs = loop.segRefs();
    for (int i = 0; i < segRefs.size(); i++) {
      final LoopSegRef segRef = segRefs.get(i);
      segRef.isLoopFirst(i == 0);
      final LoopSchema parentSegLoop = i == 0 ? loop.parentLoop() : loop;
      if (parentSegLoop != null && parentSegLoop.firstSeg() != null) {
        segRef.parentSegmentLoopId(parentSegLoop.id());
        segRef.legacyParentKey(parentSegLoop.firstSeg().legacyKey());
      }
    }
    for (LoopSchema childLoop : loop.childLoops()) {
      linkLoop(childLoop);
    }
  }

  /**
   * Finds the component of a reference such as "#/components/schemas/X12-277-loop_2000a", and builds
   * it the first time it is asked for. Null when the schema has no such component, or when its node
   * is not a loop, group, composite, segment or enum.
   */
  public SchemaComponent findSchemaComponentByRef(String ref) {
    final String name = StringUtils.removeStart(ref, COMPONENT_REF_PREFIX);
    SchemaComponent comp = componentsByName.get(name);
    if (comp != null) {
      return comp;
    }
    final JsonNode node = componentNodes.get(name);
    if (node == null) {
      log.warn("Did not find the component of the reference {}", ref);
      return null;
    }
    comp = LoopSchema.fromJsonNode(name, node, this);
    if (comp == null) {
      comp = GroupSchema.fromJsonNode(name, node, this);
    }
    if (comp == null) {
      comp = CompositeElementSchema.create(name, node, this);
    }
    if (comp == null) {
      comp = SegSchema.fromJsonNode(name, node, this);
    }
    if (comp == null) {
      comp = EnumSchema.fromJsonNode(name, node, this);
    }
    if (comp != null) {
      componentsByName.put(name, comp);
    }
    return comp;
  }

  /**
   * Finds the segment ref for a segment with the given id and code (the qualifier, or HL03 for HL),
   * starting in the loop with the given id, then its child loops, then its parent loops. An unknown
   * loop id starts at the transaction loop.
   *
   * @return the segment ref, its parent being the loop of the segment, or null
   */
  public LoopSegRef findSeg(String loopId, String segId, String code) {
    LoopSchema loop = loopsById.get(loopId);
    if (loop == null) {
      loop = transactionLoop;
    }
    if (loop == null) {
      return null;
    }
    return loop.findSeg(segId, code, new HashSet<>());
  }

  /**
   * The first segment of the schema with the given id, in schema order, or null.
   */
  public SegSchema findFirstSegById(String segId) {
    for (String name : componentNodes.keySet()) {
      if (componentsByName.get(name) instanceof SegSchema seg && StringUtils.equals(seg.id(), segId)) {
        return seg;
      }
    }
    return null;
  }
}
