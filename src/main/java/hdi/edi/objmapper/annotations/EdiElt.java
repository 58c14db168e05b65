package hdi.edi.objmapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field or a setter to EDI elements by name (exactly or by suffix) or by position, optionally
 * only for one segment type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface EdiElt {
    /** Element names. */
    String[] value() default {};

    /** Segment type (tag) the mapping is limited to; blank for any segment. */
    String segType() default "";

    /** Element position; 0 or less for none. */
    int pos() default 0;

    /** Excludes a field from mapping by name. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Exclude {
    }
}
