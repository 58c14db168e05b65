/*
 * Holds the codes from one HI segment. The factory stores the segment, codes then arrive one by
 * one through addCodeEntityForSeg, and the group's type and description come from the first code
 * kept.
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;

import java.util.ArrayList;
import java.util.List;

public class HiCode implements EdiEntity {
    public static final int HOW_MANY_CODES_IN_GRID = 2;

    @JsonIgnore
    private EdiSeg seg;

    /**
     * Only codes whose subtype reports isMedicalCode are kept, so this list can stay empty even
     * after codes were offered.
     */
    private final List<CodeEntity> codeEntities = new ArrayList<>();

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        this.seg = seg;
    }

    public EdiQualifier type() {
        // An empty list gives null, which makes codeTypeDescription fall through to the generic
        // label.
        if (codeEntities.isEmpty())
            return null;
        else
            return codeEntities.get(0).subType();
    }

    public String codeTypeDescription() {
        if (type() instanceof ProcType)
            return "Medical Procedure Codes";
        else if (type() instanceof DiagType)
            return "Diagnosis Codes";
        else if (type() instanceof UbCodeType)
            return type().desc();
        else
            return "Medical Information Codes";
    }

    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        if (codeEntity.subType().isMedicalCode())
            codeEntities.add(codeEntity);
    }

    public EdiSeg seg() {
        return seg;
    }

    @Override
    public String toString() {
        return "HiCode(codeEntities=" + this.codeEntities() + ")";
    }

    @Override
    public List<CodeEntity> codeEntities() {
        return this.codeEntities;
    }
}
