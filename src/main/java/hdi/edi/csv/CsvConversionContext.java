/*
 * Chooses where CSV goes for one conversion run, either a single Writer or an output file. It
 * resolves the named schema through SchemaHolder and builds the CsvConverter, which callers then
 * get through converter().
 */
package hdi.edi.csv;

import hdi.edi.cli.NameAndWriter;
import hdi.edi.legacyparser.TransactionType;

import java.io.File;
import java.io.Writer;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Lombok's generated constructor takes outputFile, writer, listNames and schemaName, and rejects a
 * null listNames.
 */
@RequiredArgsConstructor
@Accessors(fluent = true)
public class CsvConversionContext {

    @Getter
    private CsvConverter converter;

    private final File outputFile;
    private final Writer writer;
    @NonNull
    private List<String> listNames;
    
    private final String schemaName;

    public CsvConverter initConverter(SchemaHolder schemaHolder, TransactionType transactionType) {

        CsvOutputMgr outputMgr;
        // A writer can take only one list. It is paired with the first list name of the resolved
        // schema. Both branches resolve the schema the same way.
        if (writer != null) {
            if (listNames.size() > 1) {
                throw new CsvConversionException("You can convert only one list, you provided %s", listNames);
            }
            ConversionSchema schema = schemaHolder.findSchema(schemaName, transactionType, listNames);
            outputMgr = CsvOutputMgr.createForWriters(schema, List.of(new NameAndWriter(schema.getListNamesForOutput().get(0), writer)));
        }
        else {
            ConversionSchema schema = schemaHolder.findSchema(schemaName, transactionType, listNames);
            outputMgr = CsvOutputMgr.createForFiles(schema, this.outputFile);
        }

        // Uses the schema held by the output manager and keeps the converter for the converter()
        // getter.
        converter = new CsvConverter(outputMgr.schema(), outputMgr);
        return converter;
    }
}
