package hdi.edi.objmapper;

import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.objmapper.annotations.EdiEntity;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.qualifier.EdiQualifier;
import hdi.edi.qualifier.EdiQualifierEnt;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.text.CaseUtils;

/**
 * Main class that maps EDI elements to Java objects using annotations (see
 * {@link hdi.edi.objmapper.annotations})<br/>
 * Mappings are cached to improve performance
 */
@Slf4j
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Accessors(fluent = true, chain = true)
public class EdiObjectMapper<T> {

	/**
	 * Cache of element mappings keyed by class name plus element name, with no separator, followed
	 * by "|" and the segment type when there is a segment (see mappingKey). Misses are cached too,
	 * as descriptors without an accessible object.
	 */
	private Map<String, MappingDescriptor> eltMappings = new ConcurrentHashMap<>();

	public static DateTimeFormatter EDI_HHMM_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
	public static DateTimeFormatter EDI_HHMM_TIME_FORMAT = DateTimeFormatter.ofPattern("HHmm");
	public static DateTimeFormatter EDI_HHMMSS_TIME_FORMAT = DateTimeFormatter.ofPattern("HHmmss");

	public void populate(T obj, EdiSegment... segs) {
		populateFromSegments(obj, Arrays.asList(segs));
	}

	public void populateFromSegments(T obj, Collection<EdiSegment> segs) {
		for (EdiSegment seg : segs) {
			populate(obj, seg);
		}
	}

	/**
	 * Populates the object from a single segment and marks the segment as mapped
	 *
	 * @param obj the object to populate
	 * @param seg the segment, ignored if null
	 */
	private void populate(T obj, EdiSegment seg) {
		if (seg == null)
			return;
		log.debug("Populating {} from elements:\n{}", obj.getClass().getName(), seg.elements());
		// The segment is marked as mapped before any mapping runs, so it stays marked even if
		// mapping then throws.
		seg.isMapped(true);
		EdiSeg container = new EdiSeg(seg);
		populateObject(obj, container.eltSet());
	}

	public void populate(T obj, EdiSeg seg) {
		if (seg == null)
			return;
		populateObject(obj, seg.eltSet());
	}

	public void populateObject(Object obj, EltSet eltSet) {
		populateObject(obj, eltSet.parentSeg(), eltSet.elts());
	}

	/**
	 * The method that does all the mapping magic
	 *
	 * @param obj       the object get populated
	 * @param parentSeg the segment the elements belong to - there might be different
	 *                  mappings for same elements but for different segments. Might
	 *                  be null
	 * @param elts      all elements that are used for populating the object
	 */
	public void populateObject(Object obj, EdiSeg parentSeg, List<Elt> elts) {
		for (Elt elt : elts) {
			String eltName = elt.name();
			if (elt.isSimple()) {
				String mappingKey = mappingKey(obj, eltName, parentSeg);
				MappingDescriptor mapDesc = eltMappings.get(mappingKey);
				if (mapDesc == null) {
					log.debug("No cached access object for {}, creating new one", mappingKey);
					mapDesc = new MappingDescriptor(eltName, obj.getClass());
					if (parentSeg != null)
						mapDesc.segType(parentSeg.type());
					//look for a method or field annotated with @EdiElt, or a field with a matching name
					AccessibleObject ao = findAccessibleObjectForElt(obj.getClass(), eltName, elt.position(), parentSeg);
					if (ao != null) {
						log.debug("Found {} for {}", ao, eltName);
						mapDesc.accessibleObject(ao);
					}
					// Cached even when nothing was found, so later elements with this name skip
					// the search and are only logged.
					eltMappings.put(mappingKey, mapDesc);
				}
				if (mapDesc.canBePopulated()) {
					populateSimpleField(mapDesc, obj, elt);
				} else {
					log.debug("Wasn't able to find mapping for {} on {}", elt, obj.getClass().getName());
				}
			} else {
				if (elt.dataType() == DataType.ELT_SET) {
					// A single nested set is wrapped in a one-element list, so a collection field
					// receives a one-element collection per element.
					populateNested(parentSeg, obj, elt.name(), List.of(elt.eltSet()));
				} else {
					throw new EdiMapperException("Don't know how to map type " + elt.dataType());
				}
			}
		}
	}

	/** An annotation may restrict a mapping to a segment type, so the type is in the cache key. */
	private static String mappingKey(Object obj, String eltName, EdiSeg seg) {
		return obj.getClass().getName() + eltName + (seg != null ? "|" + seg.typeAsString() : "");
	}

	private boolean populateNested(EdiSeg seg, Object parentObj, String parentEltName, List<EltSet> eltSets) {
		if (eltSets.isEmpty()) {
			log.error("Empty elt set for {}", parentEltName);
			return false;
		}
		String mappingKey = mappingKey(parentObj, parentEltName, seg);
		MappingDescriptor mapDesc = eltMappings.get(mappingKey);
		if (mapDesc == null) {
			AccessibleObject ao = findAccessibleObjectForElt(parentObj.getClass(), parentEltName, -1, seg);
			if (ao == null) {
				log.debug(
							"Unable to find property on {} to match '{}' element, segment {} (should be mapped to a child entity)",
							parentObj.getClass().getName(), parentEltName, seg != null ? seg.type() : null);
				//otherwise we'll keep looking up the field on each populate operation
				eltMappings.put(mappingKey, new MappingDescriptor(parentEltName, parentObj.getClass()));
				return false;
			}
			// Only fields are accepted for nested entities; an annotated method throws here.
			if (!ao.getClass().equals(Field.class))
				throw new EdiMapperException("Accessible object mapped to parent element %s must be of type Field",
							parentEltName);
			Field f = (Field) ao;
			var entClazz = f.getType();
			EdiEntity entAnn = f.getAnnotation(EdiEntity.class);
			// For a collection field the declared type is the collection itself, so EdiEntity
			// supplies the element class to instantiate.
			if (entAnn != null) {
				entClazz = entAnn.value();
			}
			//next time we don't need to do field searching by annotation
			mapDesc = new MappingDescriptor(parentEltName, entClazz).accessibleObject(f);
			eltMappings.put(mappingKey, mapDesc);
		} else if (!mapDesc.canBePopulated()) {
			//we already know there's no setter or field matching segment
			return false;
		}
		//if there are several elt sets, they're mapped to a collection field
		Class<?> entClazz = mapDesc.entityClass();
		if (Collection.class.isAssignableFrom(mapDesc.accessibleObjectType())) {
			// Without EdiEntity, entityClass equals the collection type and no element class is
			// known.
			if (entClazz.equals(mapDesc.accessibleObjectType())) {
				throw new EdiMapperException("Field %s must have EdiEntity annotation so we can map nested entities",
							mapDesc.accessibleObjectName());
			}
			Collection<Object> nestedObjs = new ArrayList<>();
			for (EltSet eltSet : eltSets) {
				var o = createObject(entClazz);
				populateObject(o, eltSet);
				nestedObjs.add(o);
			}
			populateFieldWithValue(mapDesc, parentObj, nestedObjs);
			return true;
		} else {
			//1st one wins
			if (eltSets.size() > 1) {
				log.warn("Attempt to map an array to a single entity {} for {}", entClazz.getName(), parentEltName);
			}
			EltSet es = eltSets.get(0);
			var o = createObject(entClazz);
			populateObject(o, es);
			populateFieldWithValue(mapDesc, parentObj, o);
			return true;
		}
	}

	private void populateSimpleField(MappingDescriptor mappingDescriptor, Object entity, Elt elt) {
		Object valToSet = elt.val();
		final Class<?> fType = mappingDescriptor.accessibleObjectType();
		try {
			// True for String and its supertypes, including Object. An Object field then also
			// matches the Elt check below and receives the Elt itself, so the order of these
			// checks matters.
			if (fType.isAssignableFrom(String.class)) {
				valToSet = valToSet instanceof EdiQualifier q ? q.ediValue() : valToSet.toString();
			}
			if (fType.isAssignableFrom(Elt.class)) {
				valToSet = elt;
			} else if (fType.isAssignableFrom(LocalDate.class)) {
				valToSet = localDateFromVal(valToSet);
			} else if (fType.isAssignableFrom(LocalDateTime.class)) {
				valToSet = localDateTimeFromVal(valToSet);
			} else if (fType.isAssignableFrom(LocalTime.class)) {
				valToSet = timeFromVal(valToSet);
			} else if (fType.isAssignableFrom(Date.class)) {
				valToSet = dateFromVal(valToSet);
			} else if (fType.isAssignableFrom(BigDecimal.class)) {
				valToSet = bigDecFromVal(valToSet);
			} else if (fType.isAssignableFrom(Integer.class)) {
				valToSet = intFromVal(valToSet);
			}
			// The value must already be an EdiQualifier that is not an EdiQualifierEnt; otherwise
			// null is written instead of the raw value.
			if (EdiQualifier.class.isAssignableFrom(fType)) {
				//handles values that come from lookup
				if (!(valToSet instanceof EdiQualifier) || valToSet instanceof EdiQualifierEnt) {
					log.warn("Unable to decode value '{}' for {}",
								valToSet,
								mappingDescriptor.toSummaryString());
					valToSet = null;
				}
			}
			populateFieldWithValue(mappingDescriptor, entity, valToSet);
		} catch (DateTimeParseException | IllegalArgumentException pe) {
			Class<?> valueClazz = null;
			if (valToSet != null)
				valueClazz = valToSet.getClass();
			String errorMsg = String.format("Data conversion error %s\n%s\nValue:%s Value type:%s",
						pe,
						mappingDescriptor.toSummaryString(), valToSet, valueClazz);
			throw new EdiMapperException(errorMsg);
		}
	}

	/**
	 * Sets a value via a matching setter if there is one, otherwise writes it
	 * directly to the field
	 */
	@SneakyThrows
	private void populateFieldWithValue(MappingDescriptor mappingDescriptor, Object entity, Object val) {
		Method setter = mappingDescriptor.setter();
		// The setter is searched by the field's own name (fluent style, not setX), matched against
		// the runtime class of the value. A null value skips the search, since val.getClass() is
		// needed. A collection goes to the field, which appends it instead of replacing the list.
		if (setter == null && val != null && !mappingDescriptor.isSetterNotFound() && !(val instanceof Collection)) {
			log.debug("No setter in cache for {}", mappingDescriptor.accessibleObjectName());
			setter = MethodUtils.getMatchingMethod(entity.getClass(),
						mappingDescriptor.accessibleObjectName(), val.getClass());
			if (setter != null) {
				// This replaces the cached field with the method, so every later call on this
				// descriptor uses the setter and its parameter type.
				mappingDescriptor.accessibleObject(setter);
			} else {
				log.debug("No setter found for {} in {}", mappingDescriptor.accessibleObjectName(),
							mappingDescriptor.toSummaryString());
				// Remembers the failed search so it is not repeated for each value.
				mappingDescriptor.isSetterNotFound(true);
			}
		}
		log.debug("Populating {} with {}", mappingDescriptor.accessibleObjectName(), val);
		if (setter != null) {
			setter.invoke(entity, val);
		} else {
			//no setter, write to the field directly
			if (Collection.class.isAssignableFrom(mappingDescriptor.field().getType()))
				populateCollectionField(mappingDescriptor, entity, val);
			else
				FieldUtils.writeField(mappingDescriptor.field(), entity, val, true);
		}
		// The back-reference is set only when the value itself implements ParentHolder; objects
		// inside a collection value are not reached.
		if (val instanceof ParentHolder) {
			((ParentHolder) val).setParent(entity);
		}
	}

	@SneakyThrows
	private void populateCollectionField(MappingDescriptor mappingDescriptor, Object entity, Object val) {
		// An existing non-null collection is appended to, so repeated segments accumulate. A null
		// field is replaced by the value as given.
		Object currentFieldVal = FieldUtils.readField(mappingDescriptor.field(), entity, true);
		if (currentFieldVal instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<Object> currentColl = (Collection) currentFieldVal;
			if (val instanceof Collection)
				currentColl.addAll((Collection) val);
			else
				currentColl.add(val);
		} else {
			FieldUtils.writeField(mappingDescriptor.field(), entity, val, true);
		}

	}

	private LocalDate localDateFromVal(Object obj) {
		LocalDate dt = null;
		if (obj instanceof LocalDate) {
			dt = (LocalDate) obj;
		} else if (obj instanceof String) {
			// Expects the 8-digit yyyyMMdd form after stripping whitespace. Unparseable text
			// yields null with a warning instead of an error, and any other type yields null.
			String s = StringUtils.strip((String) obj);
			try {
				dt = LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE);
			} catch (DateTimeParseException parseException) {
				log.warn("Error parsing string as date, setting it to null", parseException);
			}
		}
		return dt;
	}

	private LocalDateTime localDateTimeFromVal(Object obj) {
		LocalDateTime dt = null;
		if (obj instanceof LocalDateTime) {
			dt = (LocalDateTime) obj;
		}
		if (obj instanceof LocalDate) {
			LocalDate localDate = (LocalDate) obj;
			dt = localDate.atStartOfDay();
		} else if (obj instanceof String) {
			try {
				// Expects 12 digits, yyyyMMddHHmm, and the string is not stripped. On failure it
				// falls back to the date-only form at midnight.
				dt = LocalDateTime.parse((String) obj, EDI_HHMM_DATE_TIME_FORMAT);
			} catch (DateTimeParseException parseException) {
				LocalDate d = localDateFromVal(obj);
				dt = d != null ? d.atStartOfDay() : null;
			}
		}
		return dt;
	}

	private LocalTime timeFromVal(Object obj) {
		if (obj == null)
			return null;
		LocalTime dt = null;
		if (obj instanceof LocalTime) {
			dt = (LocalTime) obj;
		} else if (obj instanceof String) {
			String timeS = StringUtils.strip((String) obj);
			DateTimeFormatter formatter;
			// Six or more characters use HHmmss, e.g. "123045" gives 12:30:45; shorter ones use
			// HHmm, e.g. "1230" gives 12:30. Longer strings fail to parse and give null.
			if (timeS.length() >= "HHmmss".length()) {
				formatter = EDI_HHMMSS_TIME_FORMAT;
			} else {
				formatter = EDI_HHMM_TIME_FORMAT;
			}
			try {
				dt = LocalTime.parse(timeS, formatter);
			} catch (DateTimeParseException parseException) {
				log.warn("Error parsing time {}", timeS);
			}
		}
		return dt;
	}

	private Date dateFromVal(Object obj) {
		LocalDate dt = localDateFromVal(obj);
		if (dt == null)
			return null;
		// Midnight in the JVM default zone, so the instant depends on where this runs.
		return Date.from(dt.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private BigDecimal bigDecFromVal(Object val) {
		BigDecimal bigDecVal;
		if (!(val instanceof BigDecimal)) {
			bigDecVal = new BigDecimal(val.toString());
		} else {
			bigDecVal = (BigDecimal) val;
		}
		// Always two decimals with banker's rounding: "12.345" gives 12.34, "12.355" gives 12.36,
		// "7" gives 7.00.
		bigDecVal = bigDecVal.setScale(2, RoundingMode.HALF_EVEN);
		return bigDecVal;
	}

	private Integer intFromVal(Object val) {
		if (val instanceof Integer)
			return (Integer) val;
		// Only the hour is kept: 14:30 gives 14.
		if (val instanceof LocalTime) {
			LocalTime time = (LocalTime) val;
			return time.getHour();
		}
		BigDecimal bigDecVal;
		if (!(val instanceof BigDecimal)) {
			bigDecVal = new BigDecimal(val.toString());
		} else {
			bigDecVal = (BigDecimal) val;
		}
		// Banker's rounding: "2.5" gives 2, "3.5" gives 4. intValue keeps the low 32 bits, so
		// values outside the int range wrap.
		bigDecVal = bigDecVal.setScale(0, RoundingMode.HALF_EVEN);
		return bigDecVal.intValue();
	}

	@SneakyThrows
	public T create(Class<T> clazz, EdiSegment... segs) {
		// Checked first so a missing public no-arg constructor gives a clear message.
		Constructor<T> constr = ConstructorUtils.getAccessibleConstructor(clazz);
		if (constr == null)
			throw new EdiMapperException("Class %s does not have a no-arg constructor, unable to create",
						clazz.getName());
		T o = ConstructorUtils.invokeConstructor(clazz);

		populate(o, segs);
		return o;
	}

	@SneakyThrows
	private Object createObject(Class<?> clazz) {
		Constructor<?> constr = ConstructorUtils.getAccessibleConstructor(clazz);
		if (constr == null)
			throw new EdiMapperException("Class %s does not have a no-arg constructor, unable to create",
						clazz.getName());
		return ConstructorUtils.invokeConstructor(clazz);

	}

	private AccessibleObject findAccessibleObjectForElt(Class<?> clazz, String name, int eltPos, EdiSeg seg) {
		// Search order: annotation with the raw name, annotation with the camel-cased name
		// ("ctd_yr" becomes "ctdYr"), then field names by suffix. The suffix search uses the
		// camel-cased name.
		AccessibleObject f = findByAnnotation(clazz, name, eltPos, seg);
		if (f == null) {
			name = CaseUtils.toCamelCase(name, false, '_');
			f = findByAnnotation(clazz, name, eltPos, seg);
		}
		if (f == null) {
			f = findFieldByEnding(clazz, name);
		}
		return f;
	}

	/**
	 * Tries to find a field whose name is a suffix of the element name specified
	 */
	private Field findFieldByEnding(Class<?> clazz, String name) {
		List<Field> fields = FieldUtils.getAllFieldsList(clazz);
		// Static, final and Exclude-annotated fields are skipped only in this name-based fallback,
		// not in the annotation search.
		fields = filterStaticAndExcludeAnnotated(fields);
		List<String> names = fields.stream()
					.map(Field::getName)
					.collect(Collectors.toList());
		int i = findMatchBySuffix(names, name);
		if (i >= 0) {
			return fields.get(i);
		}
		return null;
	}

	/**
	 * Exclude all static or final fields from the list as well as
	 * {@link EdiElt.Exclude} annotated
	 */
	private List<Field> filterStaticAndExcludeAnnotated(List<Field> fields) {
		List<Field> filteredFields = new ArrayList<>();
		for (Field f : fields) {
			if (!isStaticOrFinal(f)) {
				EdiElt.Exclude excludeAnnotation = f.getAnnotation(EdiElt.Exclude.class);
				if (excludeAnnotation == null)
					filteredFields.add(f);
			}
		}
		return filteredFields;
	}

	private boolean isStaticOrFinal(Field field) {
		final int modifiers = field.getModifiers();
		return Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers);
	}

	/**
	 * Searches for a field or method annotated with {@link EdiElt} that matches
	 * the element position or name (exactly or by suffix)
	 */
	private AccessibleObject findByAnnotation(Class<?> clazz, String name, int pos, EdiSeg seg) {
		List<Field> fields = FieldUtils.getFieldsListWithAnnotation(clazz, EdiElt.class);
		List<Method> methods = MethodUtils.getMethodsListWithAnnotation(clazz, EdiElt.class);
		List<AccessibleObject> accessibleObjects = new ArrayList<>(fields);
		accessibleObjects.addAll(methods);
		List<String> annNames = new ArrayList<>();
		List<AccessibleObject> candidateFields = new ArrayList<>();
		for (AccessibleObject accessibleObject : accessibleObjects) {
			final EdiElt ediEltAnnotation = accessibleObject.getAnnotation(EdiElt.class);
			if (ediEltAnnotation == null) {
				continue;
			}
			String segType = ediEltAnnotation.segType();
			// A segment-restricted annotation never matches when seg is null.
			if (!StringUtils.isBlank(segType)) {
				//ignore the elts annotated with various segment types
				if (seg == null || !StringUtils.equalsIgnoreCase(segType, seg.typeAsString())) {
					continue;
				}
			}
			// A position match returns at once. Nested lookups pass -1, which never matches. A set
			// but different position still falls through to name matching.
			if (ediEltAnnotation.pos() > 0) {
				if (ediEltAnnotation.pos() == pos)
					return accessibleObject;
			}
			String[] annotationEltNames = ediEltAnnotation.value();
			for (String eltName : annotationEltNames) {
				if (StringUtils.equalsIgnoreCase(name, eltName)) {
					return accessibleObject;
				} else {
					// annNames and candidateFields grow together, so an index into one selects
					// from the other.
					annNames.add(eltName);
					candidateFields.add(accessibleObject);
				}
			}
		}
		int i = findMatchBySuffix(annNames, name);
		if (i >= 0) {
			return candidateFields.get(i);
		}
		return null;
	}

	/**
	 * Tries to match as much as possible <code>ctd_yr</code> element name to
	 * <code>yr</code> via element annotations or field/method names
	 */
	private int findMatchBySuffix(List<String> candidates, String toFind) {
		int i = 0;
		// Starts above any possible match index, so the first suffix match always replaces it.
		// Only a strictly smaller index wins, so earlier candidates win ties.
		int indexOfMatch = toFind.length() + 1;
		int foundNameI = -1;
		for (String potentialName : candidates) {
			if (StringUtils.equalsIgnoreCase(toFind, potentialName))
				return i; //for obvious reasons 1st case-insensitive match wins
			if (StringUtils.endsWithIgnoreCase(toFind, potentialName)) {
				int ind = StringUtils.lastIndexOfIgnoreCase(toFind, potentialName);
				if (ind < indexOfMatch) {
					// Smallest start index means longest suffix: in "pat_name_u", "name_u" starts
					// at 4 and "_u" at 8.
					indexOfMatch = ind; //e.g. pat_name_u -> we prefer name_u to _u
					foundNameI = i;
				}
			}
			i++;
		}
		return foundNameI;
	}

	/**
	 * Maps each row of repeating elements returned by
	 * {@link EltSet#getRepeating(Collection)} to a new object created by the factory
	 */
	public List<T> mapRepeating(Collection<String> repeatingEltNames, EltSet eltSet, Supplier<T> factory) {
		List<List<Elt>> eltRows = eltSet.getRepeating(repeatingEltNames);
		List<T> objs = new ArrayList<>();
		for (List<Elt> row : eltRows) {

			// A fresh object per row; every row shares the set's parent segment.
			T objToPopulate = factory.get();
			populateObject(objToPopulate, eltSet.parentSeg(), row);
			objs.add(objToPopulate);
		}
		return objs;
	}

}
