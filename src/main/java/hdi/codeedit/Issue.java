/*
 * Records one failed check on a claim: which Check fired, its severity and confidence, and where
 * it applies (a code, a field, a line or an organisation or person) with an optional message. The
 * constructors differ in which location they fill, and toFriendlyString turns the whole issue into
 * one readable line.
 */
package hdi.codeedit;

import hdi.codeent.CodeEntity;
import hdi.model.orgperson.OrgOrPerson;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
@ToString
@NoArgsConstructor
public class Issue {

    private Check check;
    @Setter
    private Severity severity = Severity.HIGH;
    @Setter
    private CodeEntity codeEntity;
    @Setter
    private String fieldName;
    @Setter
    private String message;
    @Setter
    private String lineId;
    @Setter
    private OrgOrPerson orgOrPerson;

    /**
     * Defaults to HIGH and has no setter, so only the ViolationConfidence constructor can lower
     * it.
     */
    private ViolationConfidence confidence = ViolationConfidence.HIGH;


    /**
     * Throws NullPointerException when the check or its type is null.
     */
    public String getType() {
        return check.type().desc();
    }
    /**
     * Throws NullPointerException for issues built without a code entity, such as field-only
     * issues.
     */
    public String getCode() {
        return codeEntity.code();
    }

	public Issue(Check check) {
        this.check = check;
    }

	public Issue(Check check, String message, CodeEntity codeEntity) {
        this(check);
        this.message = message;
        this.codeEntity = codeEntity;
    }

	public Issue(Check check, String fieldName) {
        this(check);
        this.fieldName = fieldName;
    }

	public Issue(Check check, String fieldName, Severity severity) {
        this(check, fieldName);
        this.severity = severity;
    }

	/**
	 * Takes the message before the field name, unlike the two-string-free (check, fieldName) form;
	 * both are Strings, so argument order decides which field is set.
	 */
	public Issue(Check check, String message, String fieldName) {
        this(check);
        this.fieldName = fieldName;
        this.message = message;
    }

	public Issue(Check check, ViolationConfidence confidence, String message, CodeEntity codeEntity) {
        this(check, message, codeEntity);
        this.confidence = confidence;
    }

	/**
	 * A code takes precedence over a field name, so a field name is shown only when no code entity
	 * is set. Tracing an issue with description "Max Age Exceeded", code "A1", type MAX_AGE and
	 * message "too old" gives "Max Age Exceeded Code: A1 MAX_AGE  too old", with two spaces after
	 * the type name.
	 */
	public String toFriendlyString() {
        StringBuilder s = new StringBuilder(check.description());

        if (codeEntity != null) {
            s.append(" Code: ").append(codeEntity.code());
        } else if (fieldName != null) {
            s.append(" Field: ").append(fieldName);
        }

        s.append(" ").append(check.type()).append(" ");

        if (lineId != null) {
            s.append(" Line: ").append(lineId);
        }

        if (orgOrPerson != null) {
            s.append(" Failed entity: ").append(orgOrPerson.idNameRole());
        }

        if (message != null) {
            s.append(" ").append(message);
        }
        return s.toString();
    }

}
