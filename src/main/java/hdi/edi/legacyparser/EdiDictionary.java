package hdi.edi.legacyparser;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * The segment dictionaries of the 837 professional, institutional and dental claims and of the 835
 * payment, each keyed "TAG_QUALIFIER_LOOP" (the qualifier part empty when the segment is keyed by
 * loop only), as read from {@link LegacyEdiParser#DICT_RESOURCE_PATH}.
 */
@Getter
public class EdiDictionary {
    @JsonProperty("professional")
    private Map<String, SegmentDictionary> profDictionary = new LinkedHashMap<>();
    @JsonProperty("institutional")
    private Map<String, SegmentDictionary> instDictionary = new LinkedHashMap<>();
    @JsonProperty("dental")
    private Map<String, SegmentDictionary> dentDictionary = new LinkedHashMap<>();
    @JsonProperty("payment")
    private Map<String, SegmentDictionary> paymentDictionary = new LinkedHashMap<>();

    /**
     * Transaction types without a dictionary of their own use the professional one.
     */
    public Map<String, SegmentDictionary> getDictionary(TransactionType transactionType) {
        if (transactionType == TransactionType.INST) {
            return instDictionary;
        } else if (transactionType == TransactionType.DENTAL) {
            return dentDictionary;
        } else if (transactionType == TransactionType.PAYMENT) {
            return paymentDictionary;
        }
        return profDictionary;
    }
}
