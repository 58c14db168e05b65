package hdi.license;

import hdi.GeneralException;

/**
 * A missing, invalid or expired license.
 */
public class LicenseException extends GeneralException {

    public LicenseException(String msg, Object... args) {
        super(msg, args);
    }
}
