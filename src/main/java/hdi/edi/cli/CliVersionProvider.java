/*
 * Builds the lines picocli prints for the version option: the command name with the package
 * implementation version, then a license status line, then the license file path when one is
 * known. The license is read again on each call, so the output reflects the current file and
 * expiry.
 */
package hdi.edi.cli;

import hdi.license.LicenseInfo;
import hdi.license.LicenseReader;

import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

public class CliVersionProvider implements CommandLine.IVersionProvider {
    private final LicenseReader licenseReader = new LicenseReader();

    @Override
    public String[] getVersion() {
        List<String> infoLines = new ArrayList<>();
        // Null when the package has no manifest version, for example when run from unpacked
        // classes.
        String version = CliVersionProvider.class.getPackage().getImplementationVersion();
        if (version == null) {
            version = "Unknown";
        }
        // picocli expands this placeholder into the full command name.
        infoLines.add("${COMMAND-FULL-NAME} " + version);
        LicenseInfo licenseInfo = licenseReader.readLicense();
        String licenseInfoStr;
        // Three cases: no license found, expired license, or valid license with the days
        // remaining.
        if (licenseInfo == null) {
            licenseInfoStr = "License file not found!";
        } else if (licenseInfo.isExpired()) {
            licenseInfoStr = "License expired on " + licenseInfo.expiration() + "! Request license at https://vendor.example/products/license-request";
        } else {
            licenseInfoStr = "License expires on " + licenseInfo.expiration() + " in " + licenseInfo.expirationInDays() + " days";
        }
        infoLines.add(licenseInfoStr);

        // Added only when a license was read and it reports its file.
        if (licenseInfo != null && licenseInfo.licenseFile() != null) {
            String licenseFileStr = "License file: " + licenseInfo.licenseFile().getPath();
            infoLines.add(licenseFileStr);

        }

        return infoLines.toArray(new String[0]);
    }
}
