/*
 * Builds three lookup indexes over every SegmentDictionary in the three per-transaction maps of an
 * EdiDictionary, then resolves a parsed segment to its metadata. The constructor fills the indexes
 * once through putSegMetaInItsMap, and after that only the findSegDict methods read them. An entry
 * with a code goes under a TAG-CODE key, and an entry without one goes under a TAG!LOOP key.
 * segsByType keeps one fallback per tag, renamed when it comes from the loop branch. Lookup tries
 * the code key, then the loop key, then the tag fallback.
 */
package hdi.edi.legacyparser;

import hdi.util.Loggers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.jetbrains.annotations.NotNull;

import static org.apache.commons.lang3.StringUtils.removeStart;
import static org.apache.commons.lang3.StringUtils.startsWith;
import static org.apache.commons.lang3.StringUtils.stripToNull;
import static org.apache.commons.lang3.StringUtils.substringBefore;
import static org.apache.commons.lang3.StringUtils.toRootUpperCase;

@Slf4j
public class EdiMeta implements Loggers {
    /**
     * Upper-cased "TAG-CODE" keys; on a duplicate key the first entry registered is kept.
     */
    private final Map<String, SegmentDictionary> segsWithCodeOrQualifier = new HashMap<>();
    /**
     * Upper-cased "TAG!LOOP" keys for entries whose code is blank, or just "TAG" when the loop is
     * blank too.
     */
    private final Map<String, SegmentDictionary> loopDependentSegs = new HashMap<>();
    /**
     * Keyed by the tag exactly as stored, not upper-cased; holds whichever entry for that tag was
     * registered first.
     */
    private final Map<String, SegmentDictionary> segsByType = new HashMap<>();

    private final EdiDictionary ediDictionary;

    /**
     * Stripped from the JSON names of loop-branch fallback copies; at most one prefix is removed
     * per name.
     */
    public static final Set<String> PREFIXES_TO_REMOVE = Set.of("billing_provider_");

    public static EdiMeta fromEdiDictionary(EdiDictionary ediDictionary) {
        return new EdiMeta(ediDictionary);
    }

    private EdiMeta(EdiDictionary ediDictionary) {
        this.ediDictionary = ediDictionary;
        populateFromEdiDictionary(ediDictionary);
    }

    private void populateFromEdiDictionary(EdiDictionary ediDictionary) {
        // Order matters: because the first entry for a key or tag is kept, entries from an earlier
        // map take precedence over later ones with the same key.
        populateFromTranSpecificDictionary(ediDictionary.getProfDictionary());
        populateFromTranSpecificDictionary(ediDictionary.getInstDictionary());
        populateFromTranSpecificDictionary(ediDictionary.getDentDictionary());
    }

    private void populateFromTranSpecificDictionary(Map<String, SegmentDictionary> ediDictionary) {
        for(SegmentDictionary segDict: ediDictionary.values()) {
            putSegMetaInItsMap(segDict);
        }
    }

    /**
     * For a given segment, return the segment's metadata.
     */
    public SegmentDictionary findSegDict(Iterable<String> elts, String loop) {
        // Reads only the first two elements: element 0 is the tag, and the part of element 1
        // before ':' is the qualifier. For ["NM1","85:X","2"] this gives NM1 and 85, so the first
        // key is "NM1-85".
        int i = 0;
        String type=null;
        String codeOrQualifier=null;
        for(String elt: elts) {
            if(i == 0) {
                type = elt;
            } else if(i == 1) {
                codeOrQualifier = qualifierFromCompositeElement(elt);
                break;
            }
            i++;
        }
        // With assertions disabled, an empty elts leaves type null, and new StringBuilder in
        // createSegmentKey then throws a NullPointerException.
        assert type != null;
        // The code comes first, then the loop, then the tag-only fallback.
        SegmentDictionary segDict = segsWithCodeOrQualifier.get(createSegmentKey(type, codeOrQualifier, null));
        if (segDict == null) {
            // A segment with no second element has a null qualifier, so the first key is just the
            // tag and misses. A null loop likewise makes this key the bare tag, which matches
            // entries registered with a blank loop.
            segDict = loopDependentSegs.get(createSegmentKey(type, null, loop));
        }
        // The fallback repeats the code lookup and then uses the per-tag entry.
        return segDict != null ? segDict : findSegDict(type, codeOrQualifier);
    }

    private String qualifierFromCompositeElement(String elt) {
        return substringBefore(elt, ":");
    }

    /**
     * The warning is logged on every code miss, even when the tag fallback is also absent and null
     * is returned; type must match the stored tag's case for segsByType.
     */
    public SegmentDictionary findSegDict(@NotNull String type, String codeOrQual) {
        String key = createSegmentKey(type, codeOrQual, null);
        SegmentDictionary segDict = segsWithCodeOrQualifier.get(key);
        if (segDict == null) {
            segDict = segsByType.get(type);
            ediConsoleLogger.warn("Unknown segment {}*{}, using {} canonical representation", type, codeOrQual, type);
        }
        return segDict;
    }

    /**
     * Registers the segment's metadata in the map matching its code/qualifier or loop.
     */
    private void putSegMetaInItsMap(SegmentDictionary segmentDictionary) {
        final String type = segmentDictionary.getTag();
        // stripToNull turns blank code or loop into null, so "" and "  " both take the loop
        // branch.
        final String codeOrQual = stripToNull(segmentDictionary.getCode());
        final String loop = stripToNull(segmentDictionary.getLoop());
        if(codeOrQual != null) {
            String key = createSegmentKey(type, codeOrQual, null);
            putIntoMap(segsWithCodeOrQualifier, key, segmentDictionary);
            // A coded entry becomes the tag fallback as is, without name canonicalization.
            segsByType.putIfAbsent(type, segmentDictionary);
        } else {
            String key = createSegmentKey(type, null, loop);
            putIntoMap(loopDependentSegs, key, segmentDictionary);
            SegmentDictionary canonicalSegDict = segsByType.get(type);
            if(canonicalSegDict == null) {
                // A copy is renamed so the entry indexed in loopDependentSegs keeps its original
                // names.
                canonicalSegDict = makeNamesCanonical(segmentDictionary);
                segsByType.put(type, canonicalSegDict);
            }
        }
    }

    /**
     * The code takes priority over the loop: ("clm","1",null) gives "CLM-1", ("NM1",null,"2010AA")
     * gives "NM1!2010AA", and both null give the tag alone, upper-cased with Locale.ROOT.
     */
    private String createSegmentKey(@NotNull String type, String codeOrQualifier, String loop) {
        StringBuilder key = new StringBuilder(type);
        if(codeOrQualifier != null) {
            key.append('-').append(codeOrQualifier);
        } else if (loop != null) {
            key.append('!').append(loop);
        }
        return toRootUpperCase(key.toString());
    }

    /**
     * On a duplicate key the existing entry stays and the new one is only logged; the loop
     * comparison affects nothing but the log message.
     */
    private void putIntoMap(Map<String, SegmentDictionary> segMap, String key, SegmentDictionary segDict) {
        SegmentDictionary existingSegDict = segMap.get(key);
        if(existingSegDict != null) {
            log.debug("Segment dictionary entry already exists: {}: {}", key, existingSegDict);
            if(!existingSegDict.getLoop().equals(segDict.getLoop())) {
                log.debug("Attempt to add a segment with the same key but with a diff loop. Existing/new:\n{}\n{}",
                        existingSegDict, segDict);
            }
        } else {
            segMap.put(key, segDict);
        }
    }

    private SegmentDictionary makeNamesCanonical(SegmentDictionary segmentDictionary) {
        SegmentDictionary canonicalSegDict = new SegmentDictionary(segmentDictionary);
        canonicalSegDict.setJsonName(canonicalizeName(canonicalSegDict.getJsonName()));
        for(ElementWithChildrenDictionary eltDict: canonicalSegDict.elements) {
            eltDict.jsonName(canonicalizeName(eltDict.getJsonName()));
        }
        return canonicalSegDict;
    }

    private String canonicalizeName(String name) {
        // The break stops after one removal, so "billing_provider_billing_provider_x" becomes
        // "billing_provider_x"; startsWith returns false for a null name.
        for(String prefix: PREFIXES_TO_REMOVE) {
            if(startsWith(name, prefix)) {
                name = removeStart(name, prefix);
                break;
            }
        }
        return name;
    }

    public EdiDictionary ediDictionary() {
        return ediDictionary;
    }
}
