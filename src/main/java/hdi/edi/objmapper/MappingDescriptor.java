/*
 * Describes how one element name maps onto an entity class, with an optional segment type. The
 * single accessibleObject slot holds either a Field or a setter Method, so setter() and field()
 * never both return non-null. A descriptor without an accessible object records a failed lookup,
 * and canBePopulated reports false.
 */
package hdi.edi.objmapper;

import hdi.edi.legacyparser.SegmentType;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@ToString
@Accessors(fluent = true)
@RequiredArgsConstructor
public class MappingDescriptor {
	private final String eltName;
	@ToString.Exclude
	private final Class<?> entityClass;
	@Setter
	private SegmentType segType;
	@Setter
	@ToString.Exclude
	private AccessibleObject accessibleObject;
	/**
	 * Once set, a failed setter search is not repeated and values go straight to the field.
	 */
	@Setter
	private boolean isSetterNotFound;

	public Method setter() {
		if (accessibleObject instanceof Method)
			return (Method) accessibleObject;
		return null;
	}

	public Field field() {
		if (accessibleObject instanceof Field)
			return (Field) accessibleObject;
		return null;
	}

	/**
	 * A field gives its own type, a setter its first parameter type; a parameterless method
	 * throws.
	 */
	public Class<?> accessibleObjectType() {
		if (field() != null)
			return field().getType();
		else if (setter() != null) {
			Class<?>[] paramTypes = setter().getParameterTypes();
			if (paramTypes.length < 1)
				throw new EdiMapperException("Method %s is not setter", setter());
			return setter().getParameterTypes()[0];
		} else
			return null;
	}

	public String accessibleObjectName() {
		if (accessibleObject instanceof Method) {
			return ((Method)accessibleObject).getName();
		} else if (accessibleObject instanceof Field) {
			return ((Field)accessibleObject).getName();
		} else {
			return null;
		}
	}

	public String className() {
		return entityClass.getName();
	}

	public boolean canBePopulated() {
		return accessibleObject != null;
	}

	public String toSummaryString() {
		return "element '" + eltName + "' mapped to field: '" + accessibleObjectName() + "' of '" + className() + "'. Segment type: " + segType;
	}
}
