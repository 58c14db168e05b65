package hdi.util;

import org.bson.Document;

/**
 * A BSON document for an enum constant, holding its name under "name".
 */
public class EdiBsonDoc extends Document {

    public EdiBsonDoc(String name) {
        super("name", name);
    }
}
