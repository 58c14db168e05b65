/*
 * Converts segments between a nested tree, where each segment holds its children, and a flat list
 * whose children point to flagged parents by object id.
 */
package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.bson.types.ObjectId;

@Slf4j
public class SegTreeHelper {
    public List<EdiSeg> toFlatList(List<EdiSeg>segs){
        List<EdiSeg>flatList=new ArrayList<>();
        populateFlatList(flatList,segs);
        return flatList;
    }

    /**
     * Depth-first pre-order: a segment is added before its children, and any segment with children
     * is flagged as a parent, which toTree relies on.
     */
    private void populateFlatList(List<EdiSeg>flatList,List<EdiSeg>segs){
        for(EdiSeg ediSeg:segs){
            flatList.add(ediSeg);
            if(!ediSeg.childSegs().isEmpty()){
                ediSeg.isParent(true);
                populateFlatList(flatList,ediSeg.childSegs());
            }
        }
    }

    public List<EdiSeg> toTree(List<EdiSeg>flatSegList){
        List<EdiSeg> rootSegs=new ArrayList<>();
        Map<ObjectId, EdiSeg>parentByObjectId=new LinkedHashMap<>();
        // Parents are indexed in a full first pass, so a child listed before its parent still
        // finds it; a later duplicate id replaces the earlier entry.
        for(EdiSeg seg:flatSegList){
            if(seg.isParent()){
                parentByObjectId.put(seg.objId(),seg);
            }
        }
        for(EdiSeg seg:flatSegList){
            EdiSeg parentSeg=parentByObjectId.get(seg.parentObjId());
            // The null check stops a parent with a null id from adopting segments. A missing or
            // unflagged parent makes the segment a root, and children are appended to the parent's
            // list in list order.
            if(seg.parentObjId()!=null && parentSeg!=null){
                seg.parentSeg(parentSeg);
                parentSeg.childSegs().add(seg);
            }else{
                rootSegs.add(seg);
            }
        }
        return rootSegs;
    }
}
