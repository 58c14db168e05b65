/*
 * Keeps every added code entity in three views: an insertion-ordered list that allows duplicates,
 * a map by id that keeps the first entity for each id, and a multimap grouped by the class of the
 * entity's subtype.
 */
package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;
import hdi.edi.qualifier.EdiQualifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

public class CodeEntityHolder {

    private final List<CodeEntity> codes = new ArrayList<>();
    private final Map<String, CodeEntity> codeById = new HashMap<>();
    private final MultiValuedMap<Class<? extends EdiQualifier>, CodeEntity> codesByType = new ArrayListValuedHashMap<>();

    /**
     * The list and the type group receive every entity, even repeats, while putIfAbsent lets only
     * the first entity with a given id into the id map. subType() must not be null.
     */
    public CodeEntity add(CodeEntity codeEntity) {
        codes.add(codeEntity);
        codesByType.put(codeEntity.subType().getClass(), codeEntity);
        codeById.putIfAbsent(codeEntity.id(), codeEntity);
        return codeEntity;
    }

    public void addAll(Collection<CodeEntity> codeEntities) {
        for (CodeEntity ce : codeEntities) {
            add(ce);
        }
    }

    /**
     * Looks up by exact subtype class, so a subclass of the requested class lands in a separate
     * group.
     */
    public Collection<CodeEntity> getByType(Class<? extends EdiQualifier> codeType) {
        return codesByType.get(codeType);
    }

    /**
     * The id is built with the same CodeEntity.createId used for entity ids, so this finds the
     * first entity added with that qualifier and code, or null.
     */
    public CodeEntity findBy(EdiQualifier qualifier, String code) {
        String idToLookFor = CodeEntity.createId(qualifier, code);
        return codeById.get(idToLookFor);
    }

    /**
     * Returns the holder's own list, not a snapshot, so changes made by a caller show up in the
     * holder.
     */
    public List<CodeEntity> codes() {
        return codes;
    }

    public Map<String, CodeEntity> codeById() {
        return codeById;
    }
}
