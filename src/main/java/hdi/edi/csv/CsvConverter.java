/*
 * Converts claims and payments into CSV rows and hands them to an OutputMgr. Each object is
 * wrapped in its CSV view and usually given a fresh ObjectId. It is then serialized to a Jackson
 * tree and converted by JsonToCsvConverter under the shared schema. Only lists that the schema
 * holds headers for are written. Header rows are written once, in the constructor, so the schema's
 * headers must already be initialized and the output manager ready.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hdi.model.ClaimOrPayment;
import hdi.model.claim.Claim;
import hdi.model.payment.Payment;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * Responsible for fully converting Db model objects into CSV lines.
 */
public class CsvConverter {

    // Serializer that turns model objects into JSON trees for CSV conversion
    public static final ObjectMapper JSON_SERIALIZER_FOR_CSV = 
        new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.INDENT_OUTPUT, false)
            .configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false)
            .configure(SerializationFeature.CLOSE_CLOSEABLE, false)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setSerializationInclusion(JsonInclude.Include.ALWAYS)
            .registerModule(new JavaTimeModule());


    private final OutputMgr outputMgr;
    private final JsonToCsvConverter converter;
    private final ConversionSchema schema;

    private boolean isSuppressIdGeneration = false;

    public CsvConverter(ConversionSchema schema, OutputMgr outputMgr) {
        this.schema = schema;
        this.outputMgr = outputMgr;
        this.converter = new JsonToCsvConverter(schema);

        // Building the converter writes output, so header rows come before any data row. The write
        // order follows the headers HashMap.
        if (schema.isOutputHeaders()) {
            writeHeaders();
        }
    }

    public void convert(List<? extends ClaimOrPayment> objsToConvert) {
        performConversion(objsToConvert);
    }

    /**
     * Objects are written one at a time, so an unsupported object fails only after the earlier
     * ones are already written.
     */
    private void performConversion(List<? extends ClaimOrPayment> objsToConvert) {
        for (ClaimOrPayment obj : objsToConvert) {
            writeRows(convertClaimOrPayment(converter, obj));
        }
    }

    private void writeHeaders() {
        for (var headersAndName : schema.headers().entrySet()) {
            outputMgr.writeRow(headersAndName.getKey(), headersAndName.getValue());
        }
    }

    private void writeRows(CsvConversionResults csvConversionResults) {
        Map<String, List<List<Object>>> lists = csvConversionResults.getLists();
        for (var listAndName: lists.entrySet()) {
            String name = listAndName.getKey();
            // Lists without a header in the schema, such as lists that initMeta did not enable,
            // are dropped. Names are matched without regard to case.
            if (schema.isValidListName(name)) { // skip unknown lists
                outputMgr.writeRows(name, listAndName.getValue());
            }
        }
    }

    private CsvConversionResults convertClaimOrPayment(JsonToCsvConverter converter, ClaimOrPayment claimOrPayment) {
        Object objForJson;
        if (claimOrPayment instanceof Claim claim) {
            var claimCsv = new ClaimCsv(claim);
            if (! isSuppressIdGeneration) {
                // A fresh ObjectId hex string gives each record a new id on every run. Suppressing
                // it leaves the id the CSV view already has, which allows repeatable output.
                claimCsv.id(ObjectId.get().toHexString());
            }
            objForJson = claimCsv;
        }
        else if (claimOrPayment instanceof Payment payment) {
            var paymentCsv = new PaymentCsv(payment);
            if (! isSuppressIdGeneration) {
                paymentCsv.id(ObjectId.get().toHexString());
            }
            objForJson = paymentCsv;
        }
        else {
            throw new IllegalArgumentException("Only claims or payments please");
        }

        // The cast assumes that each CSV view serializes to a JSON object.
        JsonNode rootNode = JSON_SERIALIZER_FOR_CSV.valueToTree(objForJson);
        return converter.convertJson((ObjectNode) rootNode);
    }


    public OutputMgr outputMgr() {
        return outputMgr;
    }

    public ConversionSchema schema() {
        return schema;
    }

    /**
     * Fluent setter. It affects later convert calls only, since headers are already written by
     * then.
     */
    public CsvConverter isSuppressIdGeneration(boolean isSuppressIdGeneration) {
        this.isSuppressIdGeneration = isSuppressIdGeneration;
        return this;
    }
}
