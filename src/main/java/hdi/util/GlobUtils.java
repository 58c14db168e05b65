package hdi.util;

import java.util.Collection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * Case-insensitive glob matching, where "*" stands for any run of characters, e.g. "*provider*gender*"
 * matches "RenderingProviderGender".
 */
public class GlobUtils {

    private static boolean matches(String s, String pattern) {
        return FilenameUtils.wildcardMatch(s, pattern, IOCase.INSENSITIVE);
    }

    /**
     * False for a null string or when no pattern is given.
     */
    public static boolean matchesOneOfPatterns(String s, Collection<String> patterns) {
        if (s == null || patterns == null) {
            return false;
        }
        for (String pattern : patterns) {
            if (matches(s, pattern)) {
                return true;
            }
        }
        return false;
    }
}
