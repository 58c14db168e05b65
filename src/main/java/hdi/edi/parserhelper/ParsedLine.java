/*
 * Holds one input line, its fixed line number and the parse errors gathered for it. The text can
 * grow through appendToLine. The generated constructor takes the line, checked non-null by Lombok,
 * and the number. Jackson serialises the fields directly.
 */
package hdi.edi.parserhelper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@ToString
@RequiredArgsConstructor
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ParsedLine {
    @NonNull
    private String line;
    private final int lineNumber;
    private final List<ParsingError> parsingErrors = new ArrayList<>();

    public void addError(ParsingError parsingError) {
        parsingErrors.add(parsingError);
    }

    /**
     * Formatting is applied only when parameters are given, so a message with a literal % and no
     * parameters is stored unchanged.
     */
    public void addError(String errorMsg, Object... msgParams) {
        if (msgParams.length > 0)
            errorMsg = String.format(errorMsg, msgParams);
        parsingErrors.add(new ParsingError(errorMsg));
    }

    public void appendToLine(String strToAppend) {
        this.line += strToAppend;
    }
}
