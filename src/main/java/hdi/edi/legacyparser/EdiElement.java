/*
 * A JSON-serializable element node holding one value plus named sub-values in insertion order;
 * addSubElt returns this instance so puts can be chained.
 */
package hdi.edi.legacyparser;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class EdiElement {
    @JsonProperty("value")
    Object value;
    @JsonProperty("subElements")
    Map<String, Object> subElements = new LinkedHashMap<>();

    private List<EltValHolder> eltHolders = new ArrayList<>();

    public EdiElement addSubElt(String name, Object val) {
        subElements.put(name, val);
        return this;
    }

}
