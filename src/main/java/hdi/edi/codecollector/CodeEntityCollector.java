/*
 * Walks a tree of parsed EDI segments depth-first and turns coded values into CodeEntity objects
 * collected in a CodeEntityHolder. In each element set it looks for a qualifier element followed
 * by a string element. When that qualifier reports a medical code, it builds an entity, fills it
 * through the object mapper, registers it and links it back onto the set and the code element.
 * String elements are also matched by field name to revenue, facility, frequency, adjustment and
 * remark codes. Each set's own codes are then passed to its parent segment's entity and consumer,
 * when those exist.
 */
package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class CodeEntityCollector {

    /**
     * Starts with a fresh holder and returns it once the whole segment tree has been added to it.
     */
    public CodeEntityHolder processEdi(List<EdiSeg> segs) {
        CodeEntityHolder codeEntityHolder = new CodeEntityHolder();
        processEdi(segs, codeEntityHolder);
        return codeEntityHolder;
    }

    /**
     * A segment's element set is handled before its child segments, so a parent's codes enter the
     * holder ahead of its children's; childSegs() must not return null, because isEmpty is called
     * on it.
     */
    public void processEdi(List<EdiSeg> segs, CodeEntityHolder codeEntityHolder) {
        for (EdiSeg seg : segs) {
            if (seg.eltSet() != null) {
                processEltSet(seg.eltSet(), codeEntityHolder);
            }
            if (!seg.childSegs().isEmpty()) {
                processEdi(seg.childSegs(), codeEntityHolder);
            }
        }
    }

    /**
     * One mapper is shared by every call on this collector; it fills the remaining fields of each
     * newly built qualifier-based CodeEntity from its element set.
     */
    private final EdiObjectMapper<CodeEntity> codeEntityMapper = new EdiObjectMapper<>();

    /**
     * The list built here holds only this set's codes, because each nested set is processed in its
     * own recursive call with its own list and parent hand-off.
     */
    private void processEltSet(EltSet eltSet, CodeEntityHolder codeEntityHolder) {
        EdiQualifier qualifier = null;
        String code = null;
        int i = 0;
        Elt eltWithCode = null;
        List<CodeEntity> codeEntitiesForThisEltSet = new ArrayList<>();
        // Only the first qualifier that is immediately followed by a string element yields the
        // code. A qualifier whose next element is not a string is kept while the scan goes on, and
        // a later qualifier replaces it. The scan goes on past the code for the nested sets.
        for (Elt elt : eltSet.elts()) {
            if (elt.dataType() == DataType.QUALIFIER && code == null) {
                qualifier = elt.qualifier();
                // Assumes eltByIndex uses the same positions as elts(), so i must advance on every
                // pass.
                eltWithCode = eltSet.eltByIndex(i + 1);
                if (eltWithCode != null && eltWithCode.dataType() == DataType.STR) {
                    code = eltWithCode.valAsStr();
                }
            }
            else if (elt.dataType() == DataType.ELT_SET) {
                processEltSet(elt.eltSet(), codeEntityHolder);
            }
            i++;
        }

        // Once a code is found, the qualifier is no longer replaced, so the pair is consistent; a
        // qualifier that never got a string after it, or one that is not a medical code, yields
        // nothing.
        if (qualifier != null && code != null && qualifier.isMedicalCode()) {
            CodeEntity codeEntity = new CodeEntity(qualifier, code);
            codeEntityMapper.populateObject(codeEntity, eltSet);
            // add returns the entity it was given, so the reassignment keeps the same object.
            codeEntity = codeEntityHolder.add(codeEntity);
            eltSet.codeEntity(codeEntity);
            // Both the set and the element that held the code text point at the new entity, so
            // either can be used to reach it later.
            eltWithCode.codeEntity(codeEntity);

            // Only procedure entities read further elements; any modifiers go into the holder and
            // this set's list ahead of the procedure itself.
            if (codeEntity.subType() instanceof ProcType) {
                codeEntity.mapFromEdi(eltSet.elts());

                if (codeEntity.modifiers() != null) {
                    codeEntitiesForThisEltSet.addAll(codeEntity.modifiers());
                    codeEntityHolder.addAll(codeEntity.modifiers());
                }
            }

            codeEntitiesForThisEltSet.add(codeEntity);
        }

        // This second pass is independent of the qualifier scan, so one set can yield a
        // qualifier-based code and several name-based ones.
        for (Elt elt : eltSet.elts()) {
            CodeEntity codeEntity = attemptToIdentifyCodeByFieldName(elt);
            if (codeEntity != null) {
                codeEntityHolder.add(codeEntity);
                codeEntitiesForThisEltSet.add(codeEntity);
                elt.codeEntity(codeEntity);
            }
        }

        // Codes reach the parent segment only when it has an entity or a consumer; each code goes
        // to whichever of the two is present, or to both.
        if (eltSet.parentSeg() != null && (eltSet.parentSeg().entity() != null || eltSet.parentSeg().codeEntityConsumer() != null)) {
            for (CodeEntity codeEnt : codeEntitiesForThisEltSet) {
                if (eltSet.parentSeg().entity() != null) {
                    eltSet.parentSeg().entity().addCodeEntityForSeg(codeEnt);
                }
                if (eltSet.parentSeg().codeEntityConsumer() != null) {
                    eltSet.parentSeg().codeEntityConsumer().accept(codeEnt);
                }
            }
        }
    }

    /**
     * Field names are lowercased with the root locale and checked in a fixed order: exact
     * "revenue_code" and "facility_type_code", any name ending in "frequency_code", any starting
     * with "adjustment_reason_code", then exact "remark_code". For example, "claim_frequency_code"
     * gives FREQUENCY_CODE and "adjustment_reason_code_2" gives a CARC. Non-string elements and
     * unmatched names give null; elt.name() must not be null.
     */
    private CodeEntity attemptToIdentifyCodeByFieldName(Elt elt) {
        if (elt.dataType() != DataType.STR) {
            return null;
        }
        String nm = elt.name().toLowerCase(Locale.ROOT);
        // Surrounding whitespace is stripped and a blank value becomes null, yet a matching name
        // still creates an entity, with a null code.
        String code = StringUtils.stripToNull(elt.valAsStr());
        if ("revenue_code".equals(nm)) {
            return new CodeEntity(PrimaryCodeType.UB04_REVENUE_CODE, UbCodeType.REVENUE_CODE, code);
        }
        else if ("facility_type_code".equals(nm)) {
            return new CodeEntity(PrimaryCodeType.FACILITY_TYPE, UbCodeType.FACILITY_TYPE, code);
        }
        else if (StringUtils.endsWithIgnoreCase(nm, "frequency_code")) {
            return new CodeEntity(PrimaryCodeType.FREQUENCY_CODE, UbCodeType.FREQUENCY_CODE, code);
        }
        else if (StringUtils.startsWithIgnoreCase(nm, "adjustment_reason_code")) {
            return new CodeEntity(PrimaryCodeType.CARC_RARC, CarcRarcType.CARC, code);
        }
        else if (StringUtils.equalsIgnoreCase(nm, "remark_code")) {
            return new CodeEntity(PrimaryCodeType.CARC_RARC, CarcRarcType.RARC, code);
        }

        return null;
    }
}
