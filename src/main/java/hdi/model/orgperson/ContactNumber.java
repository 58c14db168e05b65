/*
 * Pairs a ContactType with its number string. Lombok generates fluent getters and a constructor
 * that throws NullPointerException if either argument is null. The no-args constructor leaves both
 * fields null.
 */
package hdi.model.orgperson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A contact number and its type.
 *
 */
@ToString
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Accessors(fluent=true)
public class ContactNumber {

    @NonNull private ContactType type;
    @NonNull private String number;
}
