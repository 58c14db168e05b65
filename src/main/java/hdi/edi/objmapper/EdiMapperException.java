package hdi.edi.objmapper;

import hdi.GeneralException;

/**
 * Thrown when EDI elements cannot be mapped to an object.
 */
public class EdiMapperException extends GeneralException {
    public EdiMapperException(String msg, Object... args) {
        super(msg, args);
    }
}
