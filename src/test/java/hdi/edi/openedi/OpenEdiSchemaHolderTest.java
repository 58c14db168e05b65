/*
 * Tests schema lookups in OpenEdiSchemaHolder for an X12 277 claim status response and an NCPDP B1
 * transaction. For X12, findSeg(loopId, segment id, code) resolves a segment from the loop the
 * parser is in. The result gives the segment's loop, whether it starts that loop, the loop of the
 * segment it hangs under, and element dictionaries with types and positions. For NCPDP, segments
 * are found by id and elements by field id, and types, scales and widths are checked.
 */
package hdi.edi.openedi;

import hdi.edi.legacyparser.EdiDataType;
import hdi.edi.legacyparser.ElementDictionary;
import hdi.edi.legacyparser.ElementWithChildrenDictionary;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenEdiSchemaHolderTest {
  /**
   * JUnit creates a new test instance per method by default, so each test gets its own holder.
   */
  private final OpenEdiSchemaHolder holder = new OpenEdiSchemaHolder();

  @Test
  void x12ClaimStatusResponseSegmentsAreFoundByLoopIdAndCode() {
    // Schemas are keyed by transaction set code and implementation version.
    final TransactionSchema schema = holder.getSchema("277", "005010X212");
    assertNotNull(schema);

    // "0000" is the transaction loop; its segments hang under its first segment, ST.
    final LoopSegRef bht = schema.findSeg("0000", "BHT", "0010");
    // BHT's loop and the loop of its parent segment are both 0000.
    assertEquals("0000", bht.parent().id());
    assertEquals("0000", bht.parentSegmentLoopId());

    // HL is found by its level code (HL03), in the child loops or the parent loops.
    final LoopSegRef sourceHl = schema.findSeg("0000", "HL", "20");
    // Searching from 0000 with code 20 goes down into child loop 2000A, and HL is that loop's
    // first segment.
    assertEquals("2000A", sourceHl.parent().id());
    assertTrue(sourceHl.isLoopFirst());
    assertEquals("0000", sourceHl.parentSegmentLoopId());
    // From 2100A, code 21 is found in 2000B, so the search also moves up and across loops. The
    // next two lines show the same from 2220 loops in both directions.
    assertEquals("2000B", schema.findSeg("2100A", "HL", "21").parent().id());
    assertEquals("2000E", schema.findSeg("2220D", "HL", "23").parent().id());
    assertEquals("2000D", schema.findSeg("2220E", "HL", "22").parent().id());

    final LoopSegRef subscriber = schema.findSeg("2000D", "NM1", "IL");
    // NM1 with code IL is resolved from 2000D into child loop 2100D.
    assertEquals("2100D", subscriber.parent().id());
    assertEquals("subscriber_name", subscriber.name());
    // parentSegmentLoopId is 2000D, the loop of the segment that 2100D hangs under.
    assertEquals("2000D", subscriber.parentSegmentLoopId());
    final ElementDictionary lastName = subscriber.seg().eltsToLegacyElementDictionaries().get(2);
    assertEquals("name_last_or_organization_name", lastName.getJsonName());
    // List position 2 holds element index 3, so list positions are 0-based and getIndex is the
    // 1-based element position.
    assertEquals(3, lastName.getIndex());
    // A code not defined in the loop gives null rather than an exception.
    assertNull(schema.findSeg("2100A", "NM1", "XX"));

    // A second claim of the subscriber starts a new 2200D; its REF segments are told apart by code.
    final LoopSegRef trn = schema.findSeg("2220D", "TRN", "2");
    assertEquals("2200D", trn.parent().id());
    // TRN with code 2 starts loop 2200D, so it is the loop's first segment.
    assertTrue(trn.isLoopFirst());
    final LoopSegRef billType = schema.findSeg("2200D", "REF", "BLT");
    assertEquals("institutional_bill_type_identification", billType.name());
    // REF with code BLT sits inside 2200D but does not start it.
    assertFalse(billType.isLoopFirst());
    assertEquals("2200D", billType.parentSegmentLoopId());

    // A null code finds STC without a qualifier.
    final LoopSegRef stc = schema.findSeg("2220D", "STC", null);
    assertEquals("2220D", stc.parent().id());
    // isArray marks STC as a segment that can repeat within its loop.
    assertTrue(stc.isArray());
    final List<ElementWithChildrenDictionary> stcElts = stc.seg().eltsToLegacyElementDictionaries();
    assertEquals(EdiDataType.COMPOSITE, stcElts.get(0).ediDataType());
    assertEquals(List.of("industry_code", "industry_code_2", "entity_identifier_code", "code_list_qualifier_code"),
        stcElts.get(0).getSubElements().stream().map(ElementDictionary::getJsonName).toList());
    // Sub-elements of a composite are indexed from 0, unlike the 1-based element index above.
    assertEquals(0, stcElts.get(0).getSubElements().get(0).getIndex());
    assertEquals(EdiDataType.DATE, stcElts.get(1).ediDataType());
    // The second STC element is typed as a date and the fourth as a decimal.
    assertEquals(EdiDataType.DECIMAL, stcElts.get(3).ediDataType());
  }

  @Test
  void ncpdpB1SegmentsAreFoundByIdWithTypedFields() {
    // NCPDP schemas are looked up by transaction code alone with a null version. B2 is not
    // defined, so the holder returns null.
    final TransactionSchema schema = holder.getSchema("B1", null);
    assertNotNull(schema);
    assertNull(holder.getSchema("B2", null));

    // The detail header: fixed width columns after "G1", the first the transaction reference number.
    final SegSchema header = schema.findFirstSegById("G1");
    // Element max lengths are the column widths, and the G1 widths add up to 66.
    assertEquals(66, header.elements().stream().mapToInt(ElementSchema::maxLength).sum());
    final ElementSchema tranCode = header.elements().get(3);
    assertEquals("transaction_code", tranCode.name());
    assertEquals(EdiDataType.STRING, tranCode.type());

    final SegSchema claim = schema.findFirstSegById("AM07");
    assertEquals("claim", claim.name());
    assertEquals("product_service_id", claim.findElementById("D7").name());
    // A TELCO number of 10 digits or more is read as a string; quantities have 3 implied decimals.
    assertEquals(EdiDataType.STRING, claim.findElementById("D2").type());
    assertEquals(EdiDataType.NUMERIC, claim.findElementById("D5").type());
    assertEquals(EdiDataType.DECIMAL, claim.findElementById("E7").type());
    // The quantity's scale of 3 gives the number of implied decimal places.
    assertEquals(3, claim.findElementById("E7").scale());
    // C2 is not an element of AM07; it is found in AM04 below.
    assertNull(claim.findElementById("C2"));

    final ElementSchema ingredientCost = schema.findFirstSegById("AM11").findElementById("D9");
    assertEquals(EdiDataType.DECIMAL, ingredientCost.type());
    // toFieldMeta carries the scale of 2 and marks the field as NCPDP.
    assertEquals(2, ingredientCost.toFieldMeta().scale());
    assertEquals(InputStandardType.NCPDP, ingredientCost.toFieldMeta().standard());
    assertEquals(EdiDataType.DATE, schema.findFirstSegById("AM01").findElementById("C4").type());
    assertEquals("cardholder_id", schema.findFirstSegById("AM04").findElementById("C2").name());
  }
}
