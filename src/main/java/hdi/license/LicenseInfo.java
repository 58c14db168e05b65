package hdi.license;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A license read from a license file: its expiration date and the file it came from.
 */
@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
@ToString
public class LicenseInfo {
    /**
     * A license that expires within this many days expires soon.
     */
    public static final int EXPIRES_SOON_DAYS = 30;

    private final LocalDate expiration;
    private final File licenseFile;

    /**
     * Days from today to the expiration date; negative once expired.
     */
    public long expirationInDays() {
        return ChronoUnit.DAYS.between(LocalDate.now(), expiration);
    }

    public boolean isExpired() {
        return expiration.isBefore(LocalDate.now());
    }

    public boolean expiresSoon() {
        return !isExpired() && expirationInDays() <= EXPIRES_SOON_DAYS;
    }
}
