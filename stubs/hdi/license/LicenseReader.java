package hdi.license;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the license reader. No license file or key can be had for this build, so this
 * reader looks where the product looks (the file named by the environment variable EDI_LICENSE)
 * and refuses every license: readLicense() always returns null, and so CliMain stops every
 * conversion at its license check, and --version prints "License file not found!".
 */
public class LicenseReader {
    private static final Logger log = LoggerFactory.getLogger(LicenseReader.class);

    public static final String LICENSE_FILE_ENV = "EDI_LICENSE";

    /**
     * Always null: no license is accepted by this stand-in.
     */
    public LicenseInfo readLicense() {
        String licensePath = System.getenv(LICENSE_FILE_ENV);
        if (licensePath != null) {
            log.warn("License file {} is not read: this build has a stand-in license reader that accepts no license",
                    new File(licensePath).getAbsolutePath());
        }
        return null;
    }
}
