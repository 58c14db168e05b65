package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@ToString(callSuper = true, exclude = {"segRefsBySegId", "parentLoop", "loopRefs"})
@Accessors(fluent = true)
public class LoopSchema extends SchemaComponent implements OpenEdiNames {
  private static final Logger log = LoggerFactory.getLogger(LoopSchema.class);
  public static final String LOOP_ID = "x-openedi-loop-id";
  public static final String TRAN_LOOP_ID = "x-openedi-message-id";
  public static final String VERSION_FIELD_NAME = "x-openedi-message-version";
  public static final String STANDARD_FIELD_NAME = "x-openedi-message-standard";

  private String messageVersion;
  private String transactionId;
  private InputStandardType standardType;
  private final List<LoopSchema> childLoops = new ArrayList<>();
  // Add / propagate all segment references below this loop for easier processing
  private final List<LoopSegRef> segRefs = new ArrayList<>();

  // Keyed by segment id, in insertion order. It only holds this loop's own segment refs, including
  // those flattened from groups, and not those of child loops.
  private final Map<String, List<LoopSegRef>> segRefsBySegId = new LinkedHashMap<>();

  private LoopSchema parentLoop;
  private boolean isArray;
  private final List<LoopSegRef> loopRefs = new ArrayList<>();

  /**
   * Returns the segment reference in this loop, its child loops or its parent loops. This utility method is a
   * convenience API to navigate segments; it returns the first encountered reference.
   */
  // TODO: If there are multiple refs within this loop to this segment, will return the first one. This may lead to bugs.
  public LoopSegRef findSeg(final String segId, final String segCode, Set<String> visitedLoopIds) {
    // Each loop is searched only once
    if (visitedLoopIds.contains(this.id())) {
      // The shared visited set stops the child-to-parent-to-child recursion from cycling.
      return null;
    }

    // Look at the current loop's segments.
    LoopSegRef segRef = findSegInLoop(this, segId, segCode);
    // Marked before descending, so a child's upward search stops at this loop instead of
    // re-entering it.
    visitedLoopIds.add(this.id());
    if (segRef != null) {
      return segRef;
    }

    // Look at the child loops' segments.
    for (LoopSchema childLoop : childLoops)  {
      if (visitedLoopIds.contains(childLoop.id())) {
        continue;
      }
      segRef = childLoop.findSeg(segId, segCode, visitedLoopIds);
      if (segRef != null) {
        return segRef;
      }
    }

    // Look at the parent loop's segments.
    if (parentLoop != null && !visitedLoopIds.contains(parentLoop.id())) {
      // The search runs upward last. The parent then tries its own segments and its other
      // children, so the order is self, then descendants depth-first, then ancestors with their
      // remaining subtrees.
      segRef = parentLoop.findSeg(segId, segCode, visitedLoopIds);
    }

    // null means that no seg was found matching id-code.
    return segRef;

  }

  private LoopSegRef findSegInLoop(LoopSchema loop, String segId, String segCode) {
    final List<LoopSegRef> segs  = loop.segRefsBySegId.get(segId);

    if (segs == null || segs.isEmpty())  {
      return null;
    }

    final LoopSegRef firstSegRef = segs.get(0);
    // The first ref's codes decide the mode. If the first ref has no codes, it is returned even
    // when later refs have codes.
    final Set<String> codes = firstSegRef.seg().codes();

    if (codes.isEmpty())  {
      // We have only one segment by id
      if (segs.size() > 1) {
        log.warn("Found multiple segments {} in loop {}. Expected one.", segId, this.name);
      }
      return firstSegRef;
    } else if (StringUtils.isBlank(segCode)) {
      log.warn("The code to locate segment {} in loop {} was not provided. Returning the first occurred segment of this type.", segId, this.name);
      return firstSegRef;
    } else {
      for (LoopSegRef segRef : segs)  {
        if (segRef.seg().codes().contains(segCode))  {
          return segRef;
        }
      }
    }
    // A code was given but matched nothing, so null lets findSeg keep searching other loops.
    return null;
  }

  public static LoopSchema fromJsonNode(final String name, final JsonNode jsonNode, final TransactionSchema schema) {
    if (!isLoop(jsonNode)) {
      return null;
    }

    final LoopSchema loopSchema = new LoopSchema();

    final JsonNode loopIdNode = jsonNode.get(LOOP_ID);

    if (loopIdNode != null) {
      // textValue() is null for a non-textual id.
      loopSchema.id = loopIdNode.textValue();
    } else {
      // This is a loop at the level of an entire transaction
      final JsonNode tranIdNode = jsonNode.path(TRAN_LOOP_ID);
      loopSchema.messageVersion = jsonNode.path(VERSION_FIELD_NAME).textValue();
      loopSchema.transactionId = tranIdNode.textValue();

      // Every transaction-level loop gets this id. Repeats are suffixed below like any other loop
      // id.
      loopSchema.id = "0000";
      final String standardId = jsonNode.path(STANDARD_FIELD_NAME).textValue();
      loopSchema.standardType = InputStandardType.fromOpenEdiId(standardId);
    }

    // Each call increments the schema-wide counter, so this must run exactly once per loop.
    loopSchema.id = makeLoopIdUnique(loopSchema.id, schema);

    loopSchema.name = OpenEdiUtils.nodeNameToEdiNameAfterPrefix(name);
    loopSchema.schemaName = name;
    loopSchema.populateRefs(jsonNode, schema);

    return loopSchema;
  }

  /**
   * OpenEDI JSON Schema sometimes contains multiple loops with the same ID.
   * To handle these cases, we add suffixes to non-unique IDs.
   *
   * @param loopId Loop ID, possibly non-unique
   * @param schema Parent TransactionSchema
   * @return the loop's ID, unique within the schema (even if it wasn't unique at the beginning)
   */
  // TODO: Maybe move this as a utility to the TransactionSchema?
  private static String makeLoopIdUnique(final String loopId, final TransactionSchema schema) {
    String uniqueLoopId = loopId;
    final Map<String, Integer> loopCounts = schema.loopCountByLoopId();

    // For example, the first "2000A" stays "2000A", the second becomes "2000A-2" and the third
    // "2000A-3".
    Integer count = loopCounts.get(loopId);
    if (count == null) {
      loopCounts.put(loopId, 1);
    } else {
      count = count + 1;
      loopCounts.put(loopId, count);
      log.debug("Loop ID {} is defined multiple times. Adding suffix {} to make the id unique", loopId, count);
      uniqueLoopId += "-" + count;
    }
    return uniqueLoopId;
  }

  private void populateRefs(final JsonNode loopNode, final TransactionSchema schema) {
    final List<LoopSegRef> refs = OpenEdiUtils.getRefsFromNode(this, loopNode, schema);
    processRefs(refs);
  }

  private void processRefs(final List<LoopSegRef> refs) {
    for (LoopSegRef ref : refs) {
      final SchemaComponent child = ref.child();
      if (child instanceof LoopSchema loop) {
        // The parent is set on a copy, so a ref list shared through a group is not changed for
        // other loops.
        final LoopSegRef clonedRef = new LoopSegRef(ref);
        clonedRef.parent(this);
        this.loopRefs.add(clonedRef);
        // A loop referenced from several parents keeps the last parent processed.
        loop.parentLoop = this;
        loop.isArray = ref.isArray();
        childLoops.add(loop);
      } else if (child instanceof SegSchema seg) {
        final List<LoopSegRef> segs = segRefsBySegId.computeIfAbsent(seg.id(), k -> new ArrayList<>());

        // Handle parent references we need to set for this segment
        final LoopSegRef clonedRef = new LoopSegRef(ref);
        clonedRef.parent(this);
        segs.add(clonedRef);
        segRefs.add(clonedRef);
      } else if (child instanceof GroupSchema segGroup) { // Need to recursively resolve these to actual segments
        // Group segments are attached directly to this loop, with this loop as their parent.
        processRefs(segGroup.refs());
      } else {
        log.warn("Don't know how to handle schema component of type {}", child.getClass().getName());
      }
    }
  }

  private static boolean isLoop(final JsonNode jsonNode) {
    return jsonNode.has(LOOP_ID) || jsonNode.has(TRAN_LOOP_ID);
  }

  /**
   * Returns the first referenced segment in this loop.
   */
  public LoopSegRef firstSeg() {
    if (segRefs.isEmpty()) {
      return null;
    }
    return segRefs.get(0);
  }
}
