package hdi.edi.csv;

import hdi.GeneralException;

/**
 * A CSV conversion that cannot go on: a missing schema or schema file, an unknown list.
 */
public class CsvConversionException extends GeneralException {

    public CsvConversionException(String msg, Object... args) {
        super(msg, args);
    }
}
