package hdi.edi.edient;

import hdi.codeent.CodeEntity;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.util.List;

/**
 * An object built from a parsed segment. EdiEntFactory creates it from its first segment; every
 * later segment of the transaction is then offered to it through populateFromSeg, and the codes
 * found by CodeEntityCollector reach it through the addCodeEntity methods.
 */
public interface EdiEntity {

    /** Fills the entity from the segment it was created for. */
    void populateFromSegInitial(EdiSeg seg, EdiParsingResults results);

    /**
     * Lets an existing entity take a segment instead of a new entity being created for it.
     * @return true when the segment was absorbed
     */
    default boolean populateFromSegMaster(EdiSeg seg, EdiParsingResults results) {
        return false;
    }

    /** Offered every later segment of the transaction; the entity picks the ones that apply. */
    default void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
    }

    /** A code found in the entity's own segment. */
    default void addCodeEntityForSeg(CodeEntity codeEntity) {
    }

    /** A code found anywhere in the current transaction. */
    default void addCodeEntityForTransaction(CodeEntity codeEntity) {
    }

    default List<CodeEntity> codeEntities() {
        return List.of();
    }

    /** A short readable summary, shown by EdiTextRenderer under the segment; null for none. */
    default String summaryString() {
        return null;
    }

    default String summaryStringAsParent() {
        return summaryString();
    }

    /** The loop of the segment the entity was created for; entities that keep it override both. */
    default void loop(String loop) {
    }

    default String loop() {
        return null;
    }
}
