/*
 * Loads the legacy EDI dictionary JSON from the classpath with Jackson on first use and caches the
 * EdiMeta built from it in a static field, so all callers share one instance.
 */
package hdi.edi.legacyparser;

import hdi.edi.parser.EdiParserException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the legacy dictionary ({@link LegacyEdiParser#DICT_RESOURCE_PATH} on the classpath) once,
 * on first use, and shares its {@link EdiMeta} with every parser.
 */
public class EdiMetaHolder {
    /**
     * Volatile so a thread that sees this field set by the double-checked locking also sees the
     * fully built EdiMeta.
     */
    private static volatile EdiMeta ediMeta;

    private EdiMetaHolder() {
    }

    public static EdiMeta getEdiMeta() {
        if (ediMeta == null) {
            synchronized (EdiMetaHolder.class) {
                // Checked again under the lock so two threads racing past the first check build
                // the meta only once.
                if (ediMeta == null) {
                    ediMeta = EdiMeta.fromEdiDictionary(loadDictionary());
                }
            }
        }
        return ediMeta;
    }

    private static EdiDictionary loadDictionary() {
        // JSON properties with no matching EdiDictionary field are skipped instead of failing the
        // read.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try (InputStream in = EdiMetaHolder.class.getResourceAsStream(LegacyEdiParser.DICT_RESOURCE_PATH)) {
            if (in == null) {
                throw new EdiParserException("EDI dictionary %s is not on the classpath", LegacyEdiParser.DICT_RESOURCE_PATH);
            }
            return mapper.readValue(in, EdiDictionary.class);
        } catch (IOException e) {
            throw new EdiParserException("Could not read the EDI dictionary %s", e, LegacyEdiParser.DICT_RESOURCE_PATH);
        }
    }
}
