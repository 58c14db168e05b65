package hdi.codeent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One code of a claim or payment as stored with its transaction: type, code and the words to find
 * it by. Two entries with the same type and code are equal.
 */
@Getter
@Setter
@Accessors(fluent = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class NormalizedCodeEntity {

    @EqualsAndHashCode.Include
    private PrimaryCodeType type;
    @EqualsAndHashCode.Include
    private String code;
    private Set<String> searchWords;

    public NormalizedCodeEntity(CodeEntity codeEntity) {
        this.type = codeEntity.type();
        this.code = codeEntity.code();
        this.searchWords = codeEntity.prepSearchWords();
    }
}
