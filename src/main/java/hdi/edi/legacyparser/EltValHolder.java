/*
 * An immutable triple pairing an element's metadata with its raw text and parsed value; Lombok
 * generates fluent getters such as rawValue() and toString.
 */
package hdi.edi.legacyparser;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter @Accessors(fluent = true) @ToString
public class EltValHolder {
    private final ElementDictionary eltMeta;
    private final String rawValue;
    private final Object value;

    public EltValHolder(ElementDictionary eltMeta, String rawValue, Object value) {
        this.eltMeta = eltMeta;
        this.rawValue = rawValue;
        this.value = value;
    }
}
