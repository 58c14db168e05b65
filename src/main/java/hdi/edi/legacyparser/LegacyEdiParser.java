/*
 * Reads ISA/GS/ST-enveloped EDI text one segment at a time and builds a tree of EdiSegment objects
 * whose elements are converted to typed values. initParsing takes the separators from the ISA
 * parser and sets a Scanner to split on the segment terminator. parseSegments pulls segments until
 * a stop or split type. Each segment passes through prepParseSegment (tag, qualifier, loop id) and
 * then parseSegment (metadata lookup, parent attachment, element conversion). Metadata comes from
 * an OpenEDI transaction schema when initiateTran finds one, otherwise from the EdiDictionary
 * keyed by tag, qualifier and a loop id computed by per-transaction-type rules. Loop ids, last
 * segments and loop parents carry over between calls, so segments must be fed in document order
 * through one instance per stream.
 */
package hdi.edi.legacyparser;

import hdi.edi.openedi.LoopSchema;
import hdi.edi.openedi.LoopSegRef;
import hdi.edi.openedi.OpenEdiSchemaHolder;
import hdi.edi.openedi.TransactionSchema;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiSeparators;
import hdi.edi.parser.IsaParser;
import hdi.util.Loggers;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses incoming EDI into Java object
 *
 */
public class LegacyEdiParser implements AutoCloseable, Loggers {
	private static final Logger log = LoggerFactory.getLogger(LegacyEdiParser.class);
	/**
	 * Metadata is taken from EdiMetaHolder when the parser is built; dict is the part used for the
	 * tag_qualifier_loop key lookups in findSegDict.
	 */
	private final EdiMeta ediMeta = EdiMetaHolder.getEdiMeta();
	private final EdiDictionary dict = ediMeta.ediDictionary();
	/**
	 * Set at each ST by initiateTran, and set to PROF by prepParseSegment when a segment arrives
	 * before any ST; it selects both the loop rules and the dictionary.
	 */
	private TransactionType currentTransactionType;
	/**
	 * Non-null only while the current transaction has an OpenEDI schema; while it is set, loops
	 * and parents come from the schema rather than from calculateLoop and the hashTag matching in
	 * parseSegment.
	 */
	private TransactionSchema transactionSchema;
	private final OpenEdiSchemaHolder openEdiSchemaHolder = new OpenEdiSchemaHolder();
	//The header may not be ISA. There could be a fragment
	private EdiSegment ediHeader = null;
	/**
	 * Created in initParsing; each token it returns is one raw segment without its terminator.
	 */
	private Scanner scan;
	/**
	 * Holds the raw text of the segment being parsed; a non-empty value at the start of
	 * parseSegments is a split segment left over from the previous call.
	 */
	private String segmentLineBuffer = "";
	/**
	 * The most recently parsed segment, used as a parent candidate in parseSegment and
	 * determineParent.
	 */
	private EdiSegment lastSegment = null;
	/**
	 * The segment that children are attached to by default; it is set by ISA, ST and header
	 * segments, and by parent resolution in parseSegment.
	 */
	private EdiSegment lastParentSegment = null;
	/**
	 * Replaced in initParsing by the separator from the ISA; it is used to cut the qualifier out
	 * of the first element.
	 */
	private String componentElementSeparator = ":";
	/**
	 * Collects the raw text of every segment for which neither dictionary lookup in findSegMeta
	 * found metadata.
	 */
	public ArrayList<String> missingDictionaries = new ArrayList<>();

	/**
	 * Maps a loop id to the segment that opened that loop in the schema path; it is cleared at
	 * every ST, and insertion order makes the first entry the root fallback in
	 * findSegMetaUsingOpenEdi.
	 */
	private final Map<String, EdiSegment> loopParentSegments = new LinkedHashMap<>();
	/**
	 * Loop id assigned to the current segment; the calculate*Loop methods read and overwrite it,
	 * and the schema path sets it from the matched loop.
	 */
	protected String globLoopId = "";
	/**
	 * Context for the calculate*Loop rules: which enclosing block (such as "2300" after a CLM) the
	 * following segments belong to.
	 */
	protected String loopPrevId = "";
	/**
	 * Separators found by IsaParser; they are used for element, component and repetition
	 * splitting.
	 */
	private EdiSeparators ediSeparators;
	private Reader reader;

	//Classpath path of the dictionary
	public static final String DICT_RESOURCE_PATH = "/dictionary.json";

	//This parser could be used for parsing segments or other EDI fragments
	private boolean isFragmentMode = false;
	//In the strict mode it throws an exception if an unknown segment is found
	private boolean isStrictMode = false;

	//Creation date and time of the functional group, taken from the GS segment
	private LocalDateTime functionalGroupCreationGSDateAndTime;

	/**
	 * Segment types which end the current chunk of parsed segments.
	 * Such a segment is kept in the buffer and parsed on the next call.
	 */
	private List<SegmentType> splitSegTypes = new ArrayList<>();

	/**
	 * By default a chunk ends right after an SE is parsed, so each parseSegments call returns at
	 * most one transaction's segments.
	 */
	private Collection<SegmentType> stopSegTypes = List.of(SegmentType.SE);

	/**
	 * Any failure while opening the file or reading the ISA closes the reader and rethrows the
	 * original throwable, checked or not, through sneakyThrow.
	 */
	public LegacyEdiParser(File ediFile) {
		try {
			reader = IOUtils.toBufferedReader(new FileReader(ediFile));
			initParsing();
		} catch (Throwable e) {
			IOUtils.closeQuietly(reader);
			throw sneakyThrow(e);
		}
	}

	@Override
	public void close() {
		// Closing the Scanner also closes the Reader it wraps, as Scanner closes a Closeable
		// source; the quiet close afterwards covers the reader field directly.
		this.scan.close();
		IOUtils.closeQuietly(reader);
	}

	/**
	 * Unlike the File constructor, a failure in initParsing here does not close the given reader.
	 */
	public LegacyEdiParser(Reader reader) {
		this.reader = IOUtils.toBufferedReader(reader);
		initParsing();
	}

	private void initParsing() {
		//The EDI delimiters could be defined in the ISA segment
		ediSeparators = IsaParser.attemptToParseISA(reader);
		// When the ISA parser returns buffered text, parsing continues from that text in a
		// StringReader and the original reader is closed.
		if (ediSeparators.ediBuf() != null) {
			//Continue from the text buffered by the ISA parser
			IOUtils.closeQuietly(reader);
			reader = new StringReader(ediSeparators.ediBuf());
		}

		scan = new Scanner(reader);
		// \Q and \E quote the terminator, so a character that has a meaning in regular
		// expressions, such as '|', still splits literally.
		scan.useDelimiter("\\Q" + ediSeparators.segmentTerminator() + "\\E");

		componentElementSeparator = ediSeparators.componentElementSeparator();
	}

	/**
	 * Parses the next chunk of segments and looks for a transaction in it.
	 *
	 * @return the ST segment or null if there is none
	 */
	EdiSegment parseTransaction() {
		// Only top-level segments are searched, so an ST is returned only when it was not attached
		// under another segment.
		List<EdiSegment> segs = parseSegments();
		for (EdiSegment seg : segs) {
			if (seg.type() == SegmentType.ST) {
				return seg;
			}
		}

		return null;
	}

	/**
	 * Parses segments up to the SE control segment or the following
	 * transaction. Split segments are taken into account
	 *
	 * @return list of the top-level segments
	 */
	public List<EdiSegment> parseSegments() {
		List<EdiSegment> segs = new ArrayList<>();

		// At end of input the parent tracking is reset, so a later getCurrentRootParent returns
		// null.
		if (!scan.hasNext()) {
			lastSegment = null;
			lastParentSegment = null;
			return segs;
		}

		boolean isReparsed;
		while (scan.hasNext()) {
			// isReparsed marks a segment taken from the buffer; without it a split segment would
			// end every call before it was ever parsed.
			isReparsed = false;
			//The var may have the leftover segment which was skipped last time
			if (segmentLineBuffer.isEmpty()) {
				segmentLineBuffer = scan.next();
			} else {
				isReparsed = true;
			}
			// The segment is prepared before the split check, so the loop calculation runs on the
			// first pass and again when the buffered segment is reparsed.
			EdiSegment seg = prepParseSegment(segmentLineBuffer);
			if (seg == null) {//Blank segment
				segmentLineBuffer = "";
				continue;
			}
			//A split segment ends the chunk; it stays in the buffer for the next call
			if (!isReparsed && seg.type() != null && seg.type().isOneOf(splitSegTypes)) {
				break;
			}
			parseSegment(seg, segmentLineBuffer);
			// Only segments with no parent are returned; children are reached through the segments
			// list of their parent.
			if (seg.parent == null) {
				segs.add(seg);
			}
			// The ISA becomes the header, and the fallback root that parseSegment searches when
			// the last parent chain has no match.
			if (seg.tag().equals(SegmentType.ISA.name())) {
				ediHeader = seg;
				lastParentSegment = seg;
			}
			// The GS timestamp is kept only when both the date and the time were converted to
			// LocalDate and LocalTime; a value left as a string on a failed conversion is ignored.
			if (seg.tag().equals("GS") && seg.elements.containsKey("date")
					&& seg.elements.get("date") instanceof LocalDate
					&& seg.elements.containsKey("time")
					&& seg.elements.get("time") instanceof LocalTime) {
				functionalGroupCreationGSDateAndTime = LocalDateTime.of(
						(LocalDate) seg.elements.get("date"),
						(LocalTime) seg.elements.get("time")
				);
			}
			// Each ST is stamped with the last GS timestamp, which stays in place until a later GS
			// replaces it.
			if (seg.type() == SegmentType.ST) {
				seg.functionalGroupCreationGSDateAndTime(functionalGroupCreationGSDateAndTime);
				lastParentSegment = seg;
			}
			// The buffer is cleared only after a segment is fully parsed, so a split segment is
			// the only text that survives into the next call.
			segmentLineBuffer = "";
			if (seg.type() != null && seg.type().isOneOf(stopSegTypes)) {
				break;
			}
		}

		return segs;
	}

	/**
	 * Initiates parsing of a new transaction
	 *
	 * @param seg an ST segment
	 */
	private void initiateTran(EdiSegment seg) {
		// Loop parents from the previous transaction must not be reused, because
		// findSegMetaUsingOpenEdi attaches children by loop id.
		loopParentSegments.clear();

		currentTransactionType = TransactionType.fromST(seg);

		// Element 1 is the transaction id and element 3 is the version passed to the schema
		// lookup.
		String tranId = seg.getRawElt(1);
		String messageVersion = seg.getRawElt(3);

		// Transaction ids starting with 837 or 835 never use a schema; they always go through the
		// dictionary and calculateLoop. Other ids fall back to that path when getSchema returns
		// null.
		if (!StringUtils.startsWithAny(tranId, "837", "835")) {
			transactionSchema = openEdiSchemaHolder.getSchema(tranId, messageVersion);
		} else {
			transactionSchema = null;
		}

		if (transactionSchema != null) {
			log.debug("Using OpenEDI schema for transaction {}", tranId);
		}
	}

	public TransactionType currentTransactionType() {
		return currentTransactionType;
	}

	/**
	 * Walks up from the last parent segment to the top of its chain, for example from an NM1 under
	 * a CLM up to the ST that holds them.
	 */
	public EdiSegment getCurrentRootParent() {
		EdiSegment currentParent = lastParentSegment;
		if (currentParent == null) {
			return null;
		}

		while (currentParent.parent != null) {
			currentParent = currentParent.parent;
		}

		return currentParent;
	}

	/**
	 * Parses an EDI segment from a String. It only creates an EDI segment object
	 * along with a loop. It's a preparation step for elements processing.
	 *
	 * @param segmentString EDI string
	 * @return populated EdiSegment object
	 */
	private EdiSegment prepParseSegment(String segmentString) {
		EdiSegment seg = new EdiSegment();
		// Surrounding whitespace, such as line breaks after the terminator, is trimmed first, and
		// a blank segment returns null, which parseSegments skips.
		segmentString = StringUtils.trim(segmentString);
		if(StringUtils.isBlank(segmentString)) {
			return null;
		}
		// Empty elements keep their positions: with '*' as element separator, "NM1*85**X" splits
		// into "NM1", "85", "" and "X", so index-based lookups stay aligned.
		String[] elements = StringUtils.splitPreserveAllTokens(segmentString, ediSeparators.elementSeparator());
		if (elements.length < 1) {
			registerParsingIssue("Malformed EDI string: %s", segmentString);
			return null;
		}

		String tag = elements[0];
		// Only the text before the first newline counts as the tag; a tag longer than three
		// characters means the text is not a segment, and parsing stops with the offending line
		// attached to the exception.
		tag = StringUtils.strip(StringUtils.substringBefore(tag, "\n"));
		if (StringUtils.length(tag) > 3) {
			tag = StringUtils.abbreviate(tag, 300);
			EdiParserException e = new EdiParserException("This is not a valid EDI tag, it's too long: %s", tag);
			e.addInvalidLine(segmentString);
			throw e;
		}
		seg.tag(tag);

		seg.rawElts(Arrays.asList(elements));

		// initiateTran runs before the loop calculation, so the ST itself is already handled with
		// the new transaction type and schema.
		if (seg.type() == SegmentType.ST) {
			initiateTran(seg);
		}
		//Segments outside of a transaction are treated as professional
		if (currentTransactionType == null) {
			currentTransactionType = TransactionType.PROF;
		}

		// With a schema the loop id is set later by findSegMetaUsingOpenEdi; calculateLoop returns
		// false only when an element it needs is missing.
		if (transactionSchema == null) {
			//Assign the loop id, when the parsing is performed the old way
			boolean loopCalculated = calculateLoop(elements, currentTransactionType);
			if (!loopCalculated) {
				throw new EdiParserException("Loops could not be calculated, quitting.");
			}
		}

		//The qualifier is the first element up to the component separator
		if (elements.length > 1) {
			// The qualifier is upper-cased and cut at the component separator: with ':' as
			// separator, "zz:123" gives "ZZ".
			seg.qualifier(elements[1].toUpperCase());
			int iCodeColonPosition = seg.qualifier().indexOf(componentElementSeparator);
			if (iCodeColonPosition > -1) {
				seg.qualifier(seg.qualifier().substring(0, iCodeColonPosition));
			}
		}
		// On the schema path this is still the previous loop id; findSegMetaUsingOpenEdi replaces
		// it once the segment has been matched.
		seg.loop(getGlobLoopId());
		return seg;
	}

	/**
	 * Converts elements from the segment string into EdiSegment's object fields
	 *
	 * @param seg
	 * @see EdiSegment
	 */
	private void parseSegment(EdiSegment seg, String segmentString) {
		if (seg == null) {
			return;
		}

		SegmentDictionary segDict;

		// Control segments always use the dictionary, even inside a schema-backed transaction; a
		// segment with no known type goes to the schema.
		if (transactionSchema != null && (seg.type() == null || !seg.type().isControlSegment())) {
			segDict = findSegMetaUsingOpenEdi(segmentString, seg);
		} else {
			segDict = findSegMeta(segmentString, seg);
		}

		// In strict mode registerParsingIssue throws here; otherwise the segment is marked invalid
		// and kept without a name or converted elements.
		if (segDict == null) {
			registerParsingIssue("Was not able to find segment metadata for this segment (loop %s): %s",
					getGlobLoopId(), seg.toString());
			seg.isValid(false);
		} else {
			seg.name(segDict.getJsonName());
			seg.description(segDict.getDescription());
		}

		//ST is a special case. It's the root element for the transaction so the hierarchy is different here
		if (seg.type() == SegmentType.ST) {
			lastParentSegment = seg;
		} else if (seg.type() != SegmentType.GE
				&& seg.type() != SegmentType.IEA
				&& transactionSchema == null) {
			// With no metadata there is no expected parent, so the segment goes under the current
			// parent.
			if (segDict == null) {
				if (lastParentSegment != null) {
					lastParentSegment.segments.add(seg);
					seg.parent = lastParentSegment;
				}
			} else if (segDict.getParent() == null || segDict.getParent().isBlank()) {
				//A segment without a parent becomes the new header
				this.ediHeader = seg;
				this.lastParentSegment = seg;
			} else {
				EdiSegment parent;
				//First, we try to attach to the last parent
				if (lastParentSegment != null && lastParentSegment.hashTag().equals(segDict.getParent())) {
					parent = lastParentSegment;
				}
				//Next, we try to check the last added segment
				else if (lastSegment != null && lastSegment.hashTag().equals(segDict.getParent())) {
					parent = lastSegment;
				} else {
					//Go up to find the right parent if the above steps doesn't bring a result
					parent = findParent(segDict.getParent(), this.lastParentSegment);
					if (parent == null) {
						String lastParentSegmentKey = "";
						if (lastParentSegment != null) {
							lastParentSegmentKey = lastParentSegment.hashTag();
						}
						// Fragment mode only silences this report; the fallback search below still
						// runs.
						if (!isFragmentMode) {
							registerParsingIssue("Unexpected segment '%s'. It should be part of '%s' but found in '%s'. EDI string: %s",
									seg.tag(), segDict.getParent(), lastParentSegmentKey, StringUtils.abbreviate(segmentString, 500));
						}
						if (ediHeader != null) {
							parent = findParent(segDict.getParent(), this.ediHeader);
						}
						//Else the segment is attached to the last parent segment
						if (parent == null) {
							ediConsoleLogger.debug("Incorrect parent for the segment, adding it to the current one: " + seg.tag() + "_" + seg.qualifier() + "_" + seg.loop()
									+ " parent: " + segDict.getParent() + " child segment first 10 letters: " + StringUtils.left(segmentString, 10));
							parent = lastParentSegment;
						}
					}
				}

				// A null parent is possible only when lastParentSegment is null; the segment then
				// becomes its own current parent.
				if (parent != null) {
					parent.segments.add(seg);
					seg.parent = parent;
				} else {
					parent = seg;
				}
				// The current parent moves to the matched parent, not to the new segment, so
				// siblings that follow attach to the same parent.
				lastParentSegment = parent;
			}
		}

		lastSegment = seg;

		// Elements are converted only when metadata exists, since the dictionary supplies each
		// element's index, type and name.
		if (segDict != null) {
			parseElements(segDict, seg);
		}
	}

	/**
	 * Actually, it parses the string into EDI elements object model
	 *
	 * @param segDict
	 * @param seg
	 */
	private void parseElements(SegmentDictionary segDict, EdiSegment seg) {
		// The raw elements still include the tag at index 0, so the dictionary indexes count from
		// the tag.
		String[] elements = seg.rawElts().toArray(new String[0]);
		Map<String, Integer> repeatingNames = new HashMap<>();
		//Element metadata order should correlate with the segment order
		for (ElementWithChildrenDictionary eltMeta :
				segDict.elements) {
			// Absent or empty elements produce no entry, so a missing key in seg.elements means
			// the element was empty or not sent.
			if (elements.length <= eltMeta.getIndex() || StringUtils.isEmpty(elements[eltMeta.getIndex()])) {
				continue;
			}
			String elValueString = elements[eltMeta.getIndex()];
			Object elValueObject;
			/*
			Some elements are grouped and are represented with sub-elements. If that's
			the case, we'll have it here and parse it in the same loop
			 */
			String eltName = eltMeta.getJsonName();
			// A composite element is stored as one EdiElement holding the raw text and its
			// sub-elements, keyed by sub-element names.
			if (!eltMeta.getSubElements().isEmpty()) {
				String separator = ediSeparators.componentElementSeparator();
				elValueString = StringUtils.trim(elValueString);
				String[] subElements = StringUtils.splitPreserveAllTokens(elValueString, separator);
				EdiElement element = new EdiElement();
				element.value = elValueString;
				for (ElementDictionary subeltMeta :
						eltMeta.getSubElements()) {
					// The loop stops at the first sub-element beyond the split, so sub-element
					// metadata must be ordered by index; for example "A:B" fills indexes 0 and 1
					// only.
					if (subeltMeta.getIndex() >= subElements.length) {
						break;
					}
					String subElValue = subElements[subeltMeta.getIndex()];
					Object subElValueObject = convertValueType(subElValue, subeltMeta.ediDataType(), subeltMeta.getScale(), subeltMeta.getFormat(), seg, subeltMeta.getJsonName());
					element.subElements.put(subeltMeta.getJsonName(), subElValueObject);
					element.getEltHolders().add(new EltValHolder(subeltMeta, subElValue, subElValueObject));
				}
				elValueObject = element;
			} else {
				//Only the last 6 characters of an ISA date are used
				if (seg.type() == SegmentType.ISA && eltMeta.getDataType().equals("date")) {
					elValueString = StringUtils.right(elValueString, 6);
				}

				if (eltMeta.isArray()) {
					elValueObject = convertArray(elValueString);
				} else {
					elValueObject = convertValueType(elValueString, eltMeta.ediDataType(), eltMeta.getScale(), eltMeta.getFormat(), seg, eltMeta.getJsonName());
				}
			}
			if (seg.elements.containsKey(eltName)) {
				// Repeated names get numbered suffixes starting at 2: three elements named "code"
				// are stored as "code", "code_2" and "code_3".
				Integer repeatingEltInd = repeatingNames.getOrDefault(eltName, 2);
				repeatingNames.put(eltName, repeatingEltInd + 1);
				eltName = eltName +  "_" + repeatingEltInd;
				//The metadata is renamed as well
				eltMeta.jsonName(eltName);
			}
			seg.elements.put(eltName, elValueObject);
			seg.eltHolders().add(new EltValHolder(eltMeta, elValueString, elValueObject));
		}
	}

	/**
	 * Walks the parent chain recursively, comparing hashTag values; it returns null when the root
	 * is reached without a match.
	 */
	private EdiSegment findParent(String parentHashTag, EdiSegment lastParent) {
		if (lastParent == null) {
			return null;
		}
		if (lastParent.hashTag().equals(parentHashTag)) {
			return lastParent;
		}

		if (lastParent.parent == null) {
			return null;
		}

		return findParent(parentHashTag, lastParent.parent);
	}

	/**
	 * Converts a raw EDI string into List<String>
	 *
	 * @param ediStr
	 * @return plain String list
	 */
	private List<String> convertArray(String ediStr) {
		String separator = ediSeparators.repetitionSeparator();
		// StringUtils.split drops empty parts, so "A^^B" with '^' as repetition separator gives
		// the list A, B.
		String[] arr = StringUtils.split(ediStr, separator);
		return Arrays.asList(arr);
	}

	/**
	 * Converts an element value into matching datatype.
	 * For instance "date" metadata should be converted to LocalDate. If it fails,
	 * it returns a string with a warning
	 *
	 * @param value      raw EDI string
	 * @param dataType
	 * @param scale
	 * @param formatString
	 * @param seg
	 * @param eltName
	 * @return converted object
	 */
	private Object convertValueType(String value, EdiDataType dataType, int scale, String formatString, EdiSegment seg, String eltName) {
		// Blank values of typed elements return null, and a failed decimal or number conversion
		// also returns null; a failed date or time conversion keeps the raw string. Types without
		// a case here keep the raw string unchanged.
		if (value == null) {
			return null;
		}
		Object objVal = value;
		if (dataType != null) {
			switch (dataType) {
				case DECIMAL:
					if (value.isBlank()) {
						return null;
					}
					try {
						objVal = Double.parseDouble(value);
					} catch (NumberFormatException ex) {
						ediConsoleLogger.warn("Unable to convert string {} to decimal for the element {}. Segment:\n{}", value, eltName, seg.toString());
						return null;
					}

					break;

				case NUMERIC:
					if (value.isBlank()) {
						return null;
					}
					try {
						// Values with a fraction or beyond the int range fail here and return
						// null; for example "12.5" declared NUMERIC gives null.
						objVal = Integer.parseInt(value);
					} catch (NumberFormatException ex) {
						ediConsoleLogger.warn("Unable to convert string {} to a number for the element {}. Segment:\n{}", value, eltName, seg.toString());
						return null;
					}
					break;

				case DATE:
					if (value.isBlank()) {
						return null;
					}
					String dateFormat;
					if (StringUtils.isBlank(formatString)) {
						dateFormat = "yyyyMMdd";
					} else {
						// Dictionary formats use C, Y and D: for example "CCYYMMDD" becomes
						// "yyyyMMdd", a pattern java.time understands.
						dateFormat = formatString.replace("C", "y").replace("Y", "y").replace("D", "d");
					}
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
					if (dateFormat.contains("-")) {
						//Date range handling here
						String[] subElements = value.trim().split("-");
						EdiElement element = new EdiElement();
						element.value = value;
						// each half is a date in its half of the format
						formatter = DateTimeFormatter.ofPattern(StringUtils.substringBefore(dateFormat, "-"));

						boolean bFrom = true;
						for (String dateSubEl : subElements) {
							LocalDate dateObject = LocalDate.parse(dateSubEl, formatter);
							element.subElements.put(bFrom ? "DateFrom" : "DateTo", dateObject);
							bFrom = !bFrom;
						}
					} else {
						try {
							// On failure objVal still holds the raw string, so the caller receives
							// text instead of a LocalDate.
							objVal = LocalDate.parse(value, formatter);
						} catch (DateTimeParseException dtex) {
							log.error("Could not parse date value: " + value + " Format: " + formatter + " Segment: " + seg.hashTag());
						}
					}
					break;
				case TIME:
					if (value.isBlank()) {
						return null;
					}
					String timeFormat;
					if (StringUtils.isBlank(formatString)) {
						timeFormat = "HHmmssSS";
					} else {
						// M and S are mapped, so "HHMMSS" becomes "HHmmss". Minutes and seconds in
						// java.time are lower-case m and s.
						timeFormat = formatString.replace("M", "m").replace("S", "s");
					}

					// The format and the value are cut to the same length: with the default
					// "HHmmssSS", "123045" uses "HHmmss", and a ten-digit value is cut to eight.
					if (value.length() > timeFormat.length()) {
						value = StringUtils.left(value, timeFormat.length());
					} else if (value.length() < timeFormat.length()) {
						timeFormat = StringUtils.left(timeFormat, value.length());
					}
					DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(timeFormat);

					try {
						objVal = LocalTime.parse(value, timeFormatter);
					} catch (DateTimeParseException dtex) {
						log.warn("Could not parse time value '{}' using format '{}' in segment '{}'", value, timeFormat,
								seg.hashTag());
						//Keep it as a string
						objVal = value;
					}
					break;
			}
		}

		return objVal;
	}

	/**
	 * Helper function to gather the loop id information
	 *
	 * @return loop id
	 */
	public String getGlobLoopId() {
		return globLoopId;
	}

	public void setGlobLoopId(String globLoopId) {
		this.globLoopId = globLoopId;
	}

	public String getLoopPrevId() {
		return loopPrevId;
	}

	public void setLoopPrevId(String loopPrevId) {
		this.loopPrevId = loopPrevId;
	}


	/**
	 * Any transaction type without its own rules, including UNKNOWN, uses the professional rules.
	 */
	public boolean calculateLoop(String[] elements, TransactionType fileTransactionType) {
		if (fileTransactionType == TransactionType.PROF) {
			return calculateProfessionalLoop(elements);
		} else if (fileTransactionType == TransactionType.INST) {
			return calculateInstitutionalLoop(elements);
		} else if (fileTransactionType == TransactionType.DENTAL) {
			return calculateDentalLoop(elements);
		} else if (fileTransactionType == TransactionType.PAYMENT) {
			return calculatePaymentLoop(elements);
		}
		return calculateProfessionalLoop(elements);
	}


	//Professional
	public boolean calculateProfessionalLoop(String[] elements) {
		// An empty array returns false, which makes prepParseSegment stop parsing with an
		// exception.
		if (elements == null || elements.length < 1) {
			return false;
		}

		// A segment that matches no rule keeps the current loop id, so segments such as REF or DTM
		// stay in the loop opened before them.
		String loop = getGlobLoopId();
		try {
			if (elements[0].equals("ISA") || elements[0].equals("GS") || elements[0].equals("BHT")
					|| elements[0].equals("ST") || elements[0].equals("SE")) {
				loop = "0000";
			} else if (elements[0].equals("NM1") && elements[1].equals("41")) {
				loop = "1000A";
			} else if (elements[0].equals("NM1") && elements[1].equals("40")) {
				loop = "1000B";
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("20")) {
				loop = "2000A";
			} else if (elements[0].equals("NM1") && elements[1].equals("85") && !getLoopPrevId().equals("2320")) {
				loop = "2010AA";
			} else if (elements[0].equals("NM1") && elements[1].equals("87")) {
				loop = "2010AB";
			} else if (elements[0].equals("NM1") && elements[1].equals("PE")) {
				loop = "2010AC";
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("22")) {
				loop = "2000B";
			} else if (elements[0].equals("SBR") && getLoopPrevId().equals("0")) {
				loop = "2000B";
			} else if (elements[0].equals("PAT") && getLoopPrevId().equals("2000B")) {
				loop = "2000B";
			} else if (elements[0].equals("NM1") && elements[1].equals("IL") && (getLoopPrevId().equals("0") || getLoopPrevId().equals("2000B"))) {
				loop = "2010BA";
			} else if (elements[0].equals("NM1") && elements[1].equals("PR") && (getLoopPrevId().equals("0") || getLoopPrevId().equals("2000B"))) {
				loop = "2010BB";
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("23")) {
				loop = "2000C";
			} else if (elements[0].equals("PAT") && getLoopPrevId().equals("2000C")) {
				loop = "2000C";
			} else if (elements[0].equals("NM1") && elements[1].equals("QC")) {
				loop = "2010CA";
			} else if (elements[0].equals("CLM")) {
				loop = "2300";
			} else if (elements[0].equals("NM1") && (elements[1].equals("DN") || elements[1].equals("P3")) && getLoopPrevId().equals("2300")) {
				loop = "2310A";
			} else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2300")) {
				loop = "2310B";
			} else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2300")) {
				loop = "2310C";
			} else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2300")) {
				loop = "2310D";
			} else if (elements[0].equals("NM1") && elements[1].equals("PW") && getLoopPrevId().equals("2300")) {
				loop = "2310E";
			} else if (elements[0].equals("NM1") && elements[1].equals("45") && getLoopPrevId().equals("2300")) {
				loop = "2310F";
			} else if (elements[0].equals("SBR") && (getLoopPrevId().equals("2300") || getLoopPrevId().equals("2320"))) {
				loop = "2320";
			} else if (elements[0].equals("NM1") && elements[1].equals("IL") && getLoopPrevId().equals("2320")) {
				loop = "2330A";
			} else if (elements[0].equals("NM1") && elements[1].equals("PR") && getLoopPrevId().equals("2320")) {
				loop = "2330B";
			} else if (elements[0].equals("NM1") && (elements[1].equals("DN") || elements[1].equals("P3")) && getLoopPrevId().equals("2320")) {
				loop = "2330C";
			} else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2320")) {
				loop = "2330D";
			} else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2320")) {
				loop = "2330F";
			} else if (elements[0].equals("NM1") && elements[1].equals("85") && getLoopPrevId().equals("2320")) {
				loop = "2330G";
			} else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2320")) {
				loop = "2330E";
			} else if (elements[0].equals("NM1") && elements[1].equals("DD") && getLoopPrevId().equals("2320")) {
				loop = "2330H";
			} else if (elements[0].equals("LX")) {
				loop = "2400";
			} else if (elements[0].equals("LIN") || elements[0].equals("CTP")) {
				loop = "2410";
			} else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2400")) {
				loop = "2420A";
			} else if (elements[0].equals("NM1") && elements[1].equals("QB") && getLoopPrevId().equals("2400")) {
				loop = "2420B";
			} else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2400")) {
				loop = "2420C";
			} else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2400")) {
				loop = "2420D";
			} else if (elements[0].equals("NM1") && elements[1].equals("DK") && getLoopPrevId().equals("2400")) {
				loop = "2420E";
			} else if (elements[0].equals("NM1") && (elements[1].equals("DN") || elements[1].equals("P3")) && getLoopPrevId().equals("2400")) {
				loop = "2420F";
			} else if (elements[0].equals("NM1") && elements[1].equals("PW") && getLoopPrevId().equals("2400")) {
				loop = "2420G";
			} else if (elements[0].equals("NM1") && elements[1].equals("45") && getLoopPrevId().equals("2400")) {
				loop = "2420H";
			} else if (elements[0].equals("SVD")) {
				loop = "2430";
			} else if (elements[0].equals("FRM") || elements[0].equals("LQ")) {
				loop = "2440";
			}

			// The context is updated only after the loop is chosen, so the rules above always see
			// the context left by earlier segments.
			if (elements[0].equals("ISA") || elements[0].equals("GS")
					|| elements[0].equals("BHT") || elements[0].equals("ST") || elements[0].equals("SE")) {
				setLoopPrevId("0");
			} else if (elements[0].equals("CLM")) {
				setLoopPrevId("2300");
			} else if (elements[0].equals("SBR") && getLoopPrevId().equals("2300")) {
				setLoopPrevId("2320");
			} else if (elements[0].equals("LX")) {
				setLoopPrevId("2400");
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("22")) {
				setLoopPrevId("2000B");
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("23")) {
				setLoopPrevId("2000C");
			}

		} catch (ArrayIndexOutOfBoundsException ex) {
			log.error("Could not calculate loop, element index out of bound");
			return false;
		}

		setGlobLoopId(loop);
		return true;
	}

	//Institutional
	public boolean calculateInstitutionalLoop(String[] elements) {
		if (elements == null || elements.length < 1) {
			return false;
		}

		String loop = getGlobLoopId();
		try {
			if (elements[0].equals("ISA") || elements[0].equals("GS") || elements[0].equals("BHT")
					|| elements[0].equals("ST") || elements[0].equals("SE")) {
				loop = "0000";
			} else if (elements[0].equals("NM1") && elements[1].equals("41")) {
				loop = "1000A";
			} else if (elements[0].equals("NM1") && elements[1].equals("40")) {
				loop = "1000B";
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("20")) {
				loop = "2000A";
			} else if (elements[0].equals("NM1") && elements[1].equals("85") && !getLoopPrevId().equals("2320")) {
				loop = "2010AA";
			} else if (elements[0].equals("NM1") && elements[1].equals("87")) {
				loop = "2010AB";
			} else if (elements[0].equals("NM1") && elements[1].equals("PE")) {
				loop = "2010AC";
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("22")) {
				loop = "2000B";
			} else if (elements[0].equals("SBR") && getLoopPrevId().equals("0")) {
				loop = "2000B";
			} else if (elements[0].equals("NM1") && elements[1].equals("IL") && (getLoopPrevId().equals("0") || getLoopPrevId().equals("2000B"))) {
				loop = "2010BA";
			} else if (elements[0].equals("NM1") && elements[1].equals("PR") && (getLoopPrevId().equals("0") || getLoopPrevId().equals("2000B"))) {
				loop = "2010BB";
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("23")) {
				loop = "2000C";
			} else if (elements[0].equals("PAT")) {
				loop = "2000C";
			} else if (elements[0].equals("NM1") && elements[1].equals("QC")) {
				loop = "2010CA";
			} else if (elements[0].equals("CLM")) {
				loop = "2300";
			} else if (elements[0].equals("NM1") && elements[1].equals("71") && getLoopPrevId().equals("2300")) {
				loop = "2310A";
			} else if (elements[0].equals("NM1") && elements[1].equals("72") && getLoopPrevId().equals("2300")) {
				loop = "2310B";
			} else if (elements[0].equals("NM1") && elements[1].equals("ZZ") && getLoopPrevId().equals("2300")) {
				loop = "2310C";
			} else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2300")) {
				loop = "2310D";
			} else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2300")) {
				loop = "2310E";
			} else if (elements[0].equals("NM1") && elements[1].equals("DN") && getLoopPrevId().equals("2300")) {
				loop = "2310F";
			} else if (elements[0].equals("SBR") && (getLoopPrevId().equals("2300") || getLoopPrevId().equals("2320"))) {
				loop = "2320";
			} else if (elements[0].equals("NM1") && elements[1].equals("IL") && getLoopPrevId().equals("2320")) {
				loop = "2330A";
			} else if (elements[0].equals("NM1") && elements[1].equals("PR") && getLoopPrevId().equals("2320")) {
				loop = "2330B";
			} else if (elements[0].equals("NM1") && elements[1].equals("71") && getLoopPrevId().equals("2320")) {
				loop = "2330C";
			} else if (elements[0].equals("NM1") && elements[1].equals("72") && getLoopPrevId().equals("2320")) {
				loop = "2330D";
			} else if (elements[0].equals("NM1") && elements[1].equals("ZZ") && getLoopPrevId().equals("2320")) {
				loop = "2330E";
			} else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2320")) {
				loop = "2330F";
			} else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2320")) {
				loop = "2330G";
			} else if (elements[0].equals("NM1") && elements[1].equals("DN") && getLoopPrevId().equals("2320")) {
				loop = "2330H";
			} else if (elements[0].equals("NM1") && elements[1].equals("85") && getLoopPrevId().equals("2320")) {
				loop = "2330I";
			} else if (elements[0].equals("LX")) {
				loop = "2400";
			} else if (elements[0].equals("LIN") || elements[0].equals("CTP") ||
					(elements[0].equals("REF") && getLoopPrevId().equals("2410"))) {
				loop = "2410";
			} else if (elements[0].equals("NM1") && elements[1].equals("72") && getLoopPrevId().equals("2400")) {
				loop = "2420A";
			} else if (elements[0].equals("NM1") && elements[1].equals("ZZ") && getLoopPrevId().equals("2400")) {
				loop = "2420B";
			} else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2400")) {
				loop = "2420C";
			} else if (elements[0].equals("NM1") && elements[1].equals("DN") && getLoopPrevId().equals("2400")) {
				loop = "2420D";
			} else if (elements[0].equals("SVD")) {
				loop = "2430";
			} else if (elements[0].equals("FRM") || elements[0].equals("LQ")) {
				loop = "2440";
			}

			if (elements[0].equals("ISA") || elements[0].equals("GS")
					|| elements[0].equals("BHT") || elements[0].equals("ST") || elements[0].equals("SE")) {
				setLoopPrevId("0");
			} else if (elements[0].equals("CLM")) {
				setLoopPrevId("2300");
			} else if (elements[0].equals("SBR") && getLoopPrevId().equals("2300")) {
				setLoopPrevId("2320");
			} else if (elements[0].equals("LX")) {
				setLoopPrevId("2400");
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("22")) {
				setLoopPrevId("2000B");
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("23")) {
				setLoopPrevId("2000C");
			}

		} catch (ArrayIndexOutOfBoundsException ex) {
			log.error("Could not calculate loop, element index out of bound");
			return false;
		}

		setGlobLoopId(loop);
		return true;
	}

	//Dental
	public boolean calculateDentalLoop(String[] elements) {
		if (elements == null || elements.length < 1) {
			return false;
		}

		String loop = getGlobLoopId();
		try {
			if (elements[0].equals("ISA") || elements[0].equals("GS") || elements[0].equals("BHT")
					|| elements[0].equals("ST") || elements[0].equals("SE")) {
				loop = "0000";
			} else if (elements[0].equals("NM1") && elements[1].equals("41")) {
				loop = "1000A";
			} else if (elements[0].equals("NM1") && elements[1].equals("40")) {
				loop = "1000B";
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("20")) {
				loop = "2000A";
			} else if (elements[0].equals("NM1") && elements[1].equals("85") && !getLoopPrevId().equals("2320")) {
				loop = "2010AA";
			} else if (elements[0].equals("NM1") && elements[1].equals("87")) {
				loop = "2010AB";
			} else if (elements[0].equals("NM1") && elements[1].equals("98")) {
				loop = "2010AC";
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("22")) {
				loop = "2000B";
			} else if (elements[0].equals("SBR") && getLoopPrevId().equals("0")) {
				loop = "2000B";
			} else if (elements[0].equals("NM1") && elements[1].equals("IL") && (getLoopPrevId().equals("0") || getLoopPrevId().equals("2000B"))) {
				loop = "2010BA";
			} else if (elements[0].equals("NM1") && elements[1].equals("PR") && (getLoopPrevId().equals("0") || getLoopPrevId().equals("2000B"))) {
				loop = "2010BB";
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("23")) {
				loop = "2000C";
			} else if (elements[0].equals("PAT")) {
				loop = "2000C";
			} else if (elements[0].equals("NM1") && elements[1].equals("QC")) {
				loop = "2010CA";
			} else if (elements[0].equals("CLM")) {
				loop = "2300";
			} else if (elements[0].equals("NM1") && (elements[1].equals("DN") || elements[1].equals("P3")) && getLoopPrevId().equals("2300")) {
				loop = "2310A";
			} else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2300")) {
				loop = "2310B";
			} else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2300")) {
				loop = "2310C";
			} else if (elements[0].equals("NM1") && elements[1].equals("DD") && getLoopPrevId().equals("2300")) {
				loop = "2310D";
			} else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2300")) {
				loop = "2310E";
			} else if (elements[0].equals("SBR") && (getLoopPrevId().equals("2300") || getLoopPrevId().equals("2320"))) {
				loop = "2320";
			} else if (elements[0].equals("NM1") && elements[1].equals("IL") && getLoopPrevId().equals("2320")) {
				loop = "2330A";
			} else if (elements[0].equals("NM1") && elements[1].equals("PR") && getLoopPrevId().equals("2320")) {
				loop = "2330B";
			} else if (elements[0].equals("NM1") && (elements[1].equals("DN") || elements[1].equals("P3")) && getLoopPrevId().equals("2320")) {
				loop = "2330C";
			} else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2320")) {
				loop = "2330D";
			} else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2320")) {
				loop = "2330E";
			} else if (elements[0].equals("NM1") && elements[1].equals("85") && getLoopPrevId().equals("2320")) {
				loop = "2330F";
			} else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2320")) {
				loop = "2330G";
			} else if (elements[0].equals("NM1") && elements[1].equals("DD") && getLoopPrevId().equals("2320")) {
				loop = "2330H";
			} else if (elements[0].equals("LX")) {
				loop = "2400";
			} else if (elements[0].equals("LIN") || elements[0].equals("CTP")) {
				loop = "2410";
			} else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2400")) {
				loop = "2420A";
			} else if (elements[0].equals("NM1") && elements[1].equals("DD") && getLoopPrevId().equals("2400")) {
				loop = "2420B";
			} else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2400")) {
				loop = "2420C";
			} else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2400")) {
				loop = "2420D";
			} else if (elements[0].equals("SVD")) {
				loop = "2430";
			}

			if (elements[0].equals("ISA") || elements[0].equals("GS") || elements[0].equals("BHT")
					|| elements[0].equals("ST") || elements[0].equals("SE")) {
				setLoopPrevId("0");
			} else if (elements[0].equals("CLM")) {
				setLoopPrevId("2300");
			} else if (elements[0].equals("SBR") && getLoopPrevId().equals("2300")) {
				setLoopPrevId("2320");
			} else if (elements[0].equals("LX")) {
				setLoopPrevId("2400");
			} else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("22")) {
				setLoopPrevId("2000B");
			}

		} catch (ArrayIndexOutOfBoundsException ex) {
			log.error("Could not calculate loop, element index out of bound");
			return false;
		}

		setGlobLoopId(loop);
		return true;
	}

	//Payment
	public boolean calculatePaymentLoop(String[] elements) {
		if (elements == null || elements.length < 1) {
			return false;
		}

		String loop = getGlobLoopId();
		// loopPrevId always becomes the loop of the previous segment here, before the new loop is
		// chosen.
		setLoopPrevId(loop);
		try {
			if (elements[0].equals("ISA") || elements[0].equals("GS") || elements[0].equals("BPR") || elements[0].equals("TRN") || elements[0].equals("CUR")
					|| elements[0].equals("ST") || elements[0].equals("SE") || elements[0].equals("IEA")) {
				loop = "0000";
			} else if ((elements[0].equals("REF") || elements[0].equals("DTM")) && getGlobLoopId().equals("0000")) {
				loop = "0000";
			} else if (elements[0].equals("N1") && elements[1].equals("PR") && getGlobLoopId().equals("0000")) {
				loop = "1000A";
			} else if (elements[0].equals("N1") && elements[1].equals("PE")) {
				loop = "1000B";
			} else if (elements[0].equals("LX")) {
				loop = "2000";
			} else if (elements[0].equals("CLP")) {
				loop = "2100";
			} else if (elements[0].equals("SVC")) {
				loop = "2110";
			} else if (elements[0].equals("PLB")) {
				loop = "2110";
			}

		} catch (ArrayIndexOutOfBoundsException ex) {
			log.error("Could not calculate loop, element index out of bound");
			return false;
		}
		setGlobLoopId(loop);
		return true;
	}


	/**
	 * Find segment metadata in the dictionaries
	 * @param segmentString
	 * @param seg
	 * @return segment metadata or null if none is found
	 * @throws EdiParserException if there's no metadata and the parser is in strict mode
	 */
	private SegmentDictionary findSegMeta(String segmentString, EdiSegment seg) {
		TransactionType tranType = currentTransactionType;
		// An UNKNOWN transaction is looked up in the institutional dictionary.
		if (tranType == TransactionType.UNKNOWN) {
			tranType = TransactionType.INST;
		}
		SegmentDictionary segDict = findSegDict(tranType, seg.tag(), seg.qualifier(), getGlobLoopId());

		if (segDict == null) {
			// Strict mode fails on the first unknown key; otherwise a second lookup by raw
			// elements is tried.
			if (isStrictMode) {
				throw new EdiParserException("Could not find segment dict for seg %s_%s_%s ", seg.tag(), seg.qualifier(), getGlobLoopId());
			} else {
				//Fall back to a lookup by the raw elements
				segDict = ediMeta.findSegDict(seg.rawElts(), getGlobLoopId());
			}
			if (segDict == null) {
				registerParsingIssue("Unknown segment. Loop: %s Segment:%s", getGlobLoopId(), StringUtils.abbreviate(segmentString, 500));
				missingDictionaries.add(segmentString);
			} else {
				// The parent is set on a new SegmentDictionary built from the found one, not on
				// the entry returned by the lookup.
				segDict = new SegmentDictionary(segDict);
				//Unfortunately, if a segment is unknown, we can't identify it's parent properly.
				//If we can't do sanity check, let's assume that the nearest segment is the parent
				EdiSegment parentSegment = determineParent();
				if (parentSegment != null) {
					segDict.setParent(parentSegment.hashTag());
				}
			}
		}

		return segDict;
	}

	/**
	 * When the last segment is in a different loop from the last parent, it is taken as having
	 * opened a new loop and becomes the parent; otherwise the last parent is used.
	 */
	private EdiSegment determineParent() {
		EdiSegment parentSegment = null;
		if (lastParentSegment != null) {
			if (lastSegment != null && !lastSegment.loop().equals(lastParentSegment.loop())) {
				parentSegment = lastSegment;
			} else {
				parentSegment = lastParentSegment;
			}
		}
		return parentSegment;
	}

	/**
	 * Keys are tried in order: tag, qualifier and loop, such as "NM1_85_2010AA", then
	 * "NM1__2010AA", then the key with the adjusted qualifier.
	 */
	private SegmentDictionary findSegDict(TransactionType tranType, String segType, String qualifierCode, String loopId) {
		Map<String, SegmentDictionary> tranDict = dict.getDictionary(tranType);
		String segKey = createSegKey(segType, qualifierCode, loopId);
		SegmentDictionary segDict = tranDict.get(segKey);

		if (segDict == null) {
			//Try without the qualifier
			segKey = createSegKey(segType, null, loopId);
			segDict = tranDict.get(segKey);
		}

		if (segDict == null && StringUtils.isNotBlank(qualifierCode)) {
			//Some qualifiers are looked up under another qualifier
			segKey = createSegKey(segType, adjustQualifierCode(segType, qualifierCode, loopId), loopId);
			segDict = tranDict.get(segKey);
		}

		return segDict;
	}

	private String createSegKey(String segType, String qualifierCode, String loopId) {
		if (qualifierCode == null) {
			qualifierCode = "";
		}
		return segType + "_" + qualifierCode + "_" + loopId;
	}

	/**
	 * Loads the metadata by searching OpenEDI schema. It also contains the correct
	 * parent information so we should use it if it's possible
	 * @param segmentString
	 * @param seg
	 * @return segment metadata or null if the segment isn't in the schema
	 */
	private SegmentDictionary findSegMetaUsingOpenEdi(String segmentString, EdiSegment seg) {
		String segId = seg.tag();
		String loopId = getGlobLoopId();
		String oldLoopId = loopId;
		// A blank loop id, as at the start of a stream, searches from loop "0000".
		if (StringUtils.isBlank(loopId)) {
			loopId = "0000";
		}

		//HL segments are identified by the code in the third element
		String code = seg.qualifier();
		if (seg.type() == SegmentType.HL) {
			// An HL is matched by element 3 instead of element 1, and that code replaces the
			// qualifier so later lookups and logs use it.
			code = seg.getRawElt(3);
			//Some of the files have corrupted HL segments. Let's just go ahead
			seg.qualifier(code);
			if (code == null) {
				ediConsoleLogger.warn("HL element without code in the third position:\n{}", seg.rawElts());
			}
		}

		LoopSegRef segRefSchema = transactionSchema.findSeg(loopId, segId, code);
		// A null result makes parseSegment report the segment as having no metadata and leave it
		// invalid.
		if (segRefSchema == null) {
			ediConsoleLogger.warn("OpenEDI: Was not able to find segment reference for loop {} code {}, segment:\n{}", loopId, code, seg.rawElts());
			return null;
		}

		String newLoopId = segRefSchema.parent().id();

		// The matched loop becomes the global loop, so the next segment is searched starting from
		// it.
		setGlobLoopId(newLoopId);
		seg.loop(newLoopId);

		// The first segment of a loop, or any segment when the map is empty (it is cleared at each
		// ST), is registered as that loop's parent, replacing an earlier one with the same loop
		// id.
		if (segRefSchema.isLoopFirst() || loopParentSegments.isEmpty()) {
			if (segRefSchema.parent() instanceof LoopSchema loopSchema) {
				seg.isArray(loopSchema.isArray());
				seg.isLoopParent(true);
			}
			loopParentSegments.put(newLoopId, seg);
		}

		// A flag already set from the loop schema is kept; otherwise the segment reference decides
		// whether the segment repeats.
		if (!seg.isArray()) {
			seg.isArray(segRefSchema.isArray());
		}

		EdiSegment parentSeg = loopParentSegments.get(segRefSchema.parentSegmentLoopId());
		// When no parent loop id is given, the parent stays null and the segment is top-level. The
		// fallback below always finds an entry, since the map was filled above whenever it was
		// empty.
		if (segRefSchema.parentSegmentLoopId() != null && parentSeg == null) {
			//Warning, but we should keep going since it could be an error in EDI
			registerParsingIssue("Did not find parent segment for the parent loop %s for segment %s; attaching it to the " +
							"root. Segment:\n%s",
					segRefSchema.parentSegmentLoopId(), segRefSchema.seg().id(), StringUtils.strip(segmentString));

			//First segment by default
			parentSeg = loopParentSegments.values().iterator().next();
		}
		seg.parent = parentSeg;
		if (parentSeg != null) {
			parentSeg.segments().add(seg);
		}

		return segRefSchema.toLegacySegmentDictionary();
	}


	private String adjustQualifierCode(String segType,
									  String code,
									  String loopId) {
		// Only these REF qualifiers are changed; any other segment or code is returned as it came.
		if (segType.equals("REF") && StringUtils.equalsAny(code, "LU", "1G", "0B")) {
			return "G2";
		}
		return code;
	}


	private void registerParsingIssue(String msg, String ... params) {
		// The String varargs are passed as Object[] so each parameter fills its own placeholder;
		// strict mode turns every reported issue into an exception.
		String message = String.format(msg, (Object[]) params);
		ediConsoleLogger.warn(message);
		if (isStrictMode) {
			throw new EdiParserException(message);
		}
	}

	public TransactionSchema transactionSchema() {
		return transactionSchema;
	}

	public LegacyEdiParser lastSegment(EdiSegment lastSegment) {
		this.lastSegment = lastSegment;
		return this;
	}

	public EdiSegment lastSegment() {
		return lastSegment;
	}


	public LegacyEdiParser lastParentSegment(EdiSegment lastParentSegment) {
		this.lastParentSegment = lastParentSegment;

		return this;
	}

	/**
	 * Returns the live map, so changes made by callers affect how later segments are attached.
	 */
	public Map<String, EdiSegment> loopParentSegments() {
		return loopParentSegments;
	}


	public EdiSeparators ediSeparators() {
		return ediSeparators;
	}

	public LegacyEdiParser isFragmentMode(boolean isFragmentMode) {
		this.isFragmentMode = isFragmentMode;
		return this;
	}


	public LegacyEdiParser isStrictMode(boolean isStrictMode) {
		this.isStrictMode = isStrictMode;
		return this;
	}

	public LegacyEdiParser splitSegTypes(List<SegmentType> splitSegTypes) {
		this.splitSegTypes = splitSegTypes;

		return this;
	}

	/**
	 * Segments of these types end a chunk after they are parsed, while split types end it before.
	 */
	public LegacyEdiParser stopSegTypes(Collection<SegmentType> stopSegTypes) {
		this.stopSegTypes = stopSegTypes;

		return this;
	}

	//Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast is not checked, so a checked exception is thrown without
		// being declared; the RuntimeException return type lets callers write "throw
		// sneakyThrow(e)".
		throw (T) thrown;
	}
}
