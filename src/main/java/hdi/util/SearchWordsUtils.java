package hdi.util;

import hdi.model.orgperson.OrgOrPerson;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the words that stored objects are searched by: lower-case words of text fields, and
 * prefixed words such as "zip:12345" (see SearchWordsPrefix).
 */
public class SearchWordsUtils {

    /**
     * Characters that split text into words; ":" is among them, so prefixed words must be added
     * after tokenizing.
     */
    private static final String WORD_SEPARATORS = " \t\r\n,;:()[]\"";

    public static Set<String> tokenizeTextFields(String... fields) {
        return tokenizeTextFields(Arrays.asList(fields));
    }

    /**
     * Null and blank fields are skipped, e.g. "Smith, John" and "J45.909" give smith, john and
     * j45.909.
     */
    public static Set<String> tokenizeTextFields(Collection<String> fields) {
        Set<String> words = new HashSet<>();
        for (String field : fields) {
            if (StringUtils.isBlank(field)) {
                continue;
            }
            for (String word : StringUtils.split(StringUtils.toRootLowerCase(field), WORD_SEPARATORS)) {
                words.add(word);
            }
        }
        return words;
    }

    public static void addWordWithPrefix(Set<String> words, SearchWordsPrefix prefix, String word) {
        words.add(prefix.prefixWord(word));
    }

    public static void addWordsWithPrefix(Set<String> words, SearchWordsPrefix prefix, Collection<String> wordsToAdd) {
        for (String word : wordsToAdd) {
            addWordWithPrefix(words, prefix, word);
        }
    }

    /**
     * Adds the name and identifier of the person or organization, if there is one, to the tokens
     * to tokenize.
     */
    public static void prepPersonSearchWords(Set<String> tokens, OrgOrPerson person) {
        if (person != null) {
            tokens.add(person.lastNameOrOrgName());
            tokens.add(person.firstName());
            tokens.add(person.identifier());
        }
    }
}
