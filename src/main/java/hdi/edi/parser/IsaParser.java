package hdi.edi.parser;

import hdi.edi.legacyparser.SegmentType;
import hdi.util.Loggers;

import java.io.Reader;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility class parses the EDI ISA (Interchange Control Header) segment and returns identified separators in a
 * separators table object.
 * <p>
 * FIXME: This class still doesn't handle invalid or shortcut ISA segments like those below:
 * ~ISA~00~ ~00~ ~ZZ~T ~ZZ~9 ~180105~1021~U~00501~999950672~ ~ ~P~: RLC*00*00*00*00*00*00*00*00*00 DTP*472*333333
 * 20180105-20180105~
 * <p>
 * TODO: How do we parse the ISA segment without a known list of vendor separators? We need to try all templates until
 * we find one that fits without an error? This makes little sense and it's not deterministic.
 * <p>
 * TODO: What about invalid separator tables that consist of special quirky characters? We'll have to ask for charset
 * and test it?
 */
public class IsaParser implements Loggers {
	private static final Logger log = LoggerFactory.getLogger(IsaParser.class);

	/**
	 * The ISA segment is fixed length.
	 */
	public static final String ISA_V5_SAMPLE =
			"ISA~00~          ~00~          ~ZZ~860813402      ~ZZ~CCN412117      ~201015~1418~^~00501~730382717~1~P~:|";

	private static final String ISA_V4_SAMPLE =
			"ISA*00*          *00*          *ZZ*SENDERID       *ZZ*RECEIVERID     *20230215*130043720*U*00401*000000044*0*P*>~";

	public static final int ISA_NUMBER_OF_ELEMENTS = 16;
	public static final int REPETITION_SEPARATOR_POS = 11;

	/**
	 * Reads only against the V5 sample. A null result (no leading "ISA", or a last element shorter
	 * than two chars) falls back to the default separators. Parse exceptions propagate.
	 */
	public static EdiSeparators attemptToParseISA(Reader reader) {
		IsaParser.skipWhiteSpace(reader);
		var ediSeparators = parseIsaUsingSampleString(reader, ISA_V5_SAMPLE);
		if (ediSeparators == null) {
			log.debug("Was not able to find or parse ISA segment, using default separators");
			ediSeparators = new EdiSeparators(EdiSeparators.DEFAULT_EDI_SEPARATORS);
		}
		return ediSeparators;
	}

	/**
	 * The V4 retry reads from the same start only because the failing V5 attempt resets the reader
	 * before throwing.
	 */
	public static EdiSeparators attemptToParseISAV5andV4(Reader reader) {
		IsaParser.skipWhiteSpace(reader);
		EdiSeparators ediSeparators;
		try {
			ediSeparators = parseIsaUsingSampleString(reader, ISA_V5_SAMPLE);
		} catch (InvalidEdiException ide) {
			ediConsoleLogger.warn("Unable to parse ISA using V5 version, trying V4: {}", ide.toString());
			try {
				ediSeparators = parseIsaUsingSampleString(reader, ISA_V4_SAMPLE);
			} catch (InvalidEdiException ideV4) {
				ediConsoleLogger.warn("Unable to parse ISA using V4 version, throwing V5 exception {}",
						ideV4.toString());
				// Rethrows the V5 failure, not the V4 one, so callers always see the V5 error.
				throw ide;
			}
		}
		if (ediSeparators == null) {
			ediConsoleLogger.info("Was not able to find or parse ISA segment, using default separators");
			ediSeparators = new EdiSeparators(EdiSeparators.DEFAULT_EDI_SEPARATORS);
		}
		return ediSeparators;
	}

	/**
	 * This method peeks inside the EDI-X12 ISA (Interchange Control Header) segment and if found, parses the separators
	 * from this segment using the passed in sample string.
	 */
	@SneakyThrows
	private static EdiSeparators parseIsaUsingSampleString(final Reader reader, final String isaSampleString) {
		// The reader must support mark/reset. The limit of 3000 chars is far above either sample
		// length, so reset stays valid after the fixed-length read.
		reader.mark(3000);
		EdiSeparators ediSeparators = null;

		// The sample's length sets how many chars are read, so the V4 and V5 samples read windows
		// of different sizes.
		var isaLength = isaSampleString.length();
		var chars = new char[isaLength];
		// Read exactly as many chars as the fixed length sample ISA segment has.
		var numberOfCharsRead = reader.read(chars, 0, isaLength);
		// A short read takes the else branch, including a Reader that returns fewer chars than
		// requested before end of input.
		if (numberOfCharsRead >= isaLength) {
			var isaSegS = new String(chars);
			var isaNameLength = SegmentType.ISA.name().length();
			if (StringUtils.startsWithIgnoreCase(isaSegS, SegmentType.ISA.name())) {
				// Extract the "ISA" token and the element separator char that immediately follows it,
				// and split on the later.
				// Don't use parseSeg() here because ISA is corrupted, you'll get back an InvalidEdiException
				// if numberOfElements < 16.
				var elementSep = StringUtils.substring(isaSegS, isaNameLength, isaNameLength + 1);
				// Empty tokens are preserved so positions stay fixed. Index 0 is "ISA", so ISA01
				// to ISA16 sit at indexes 1 to 16.
				var elems = StringUtils.splitPreserveAllTokens(isaSegS, elementSep);

				String repetitionSep;
				if (elems.length > REPETITION_SEPARATOR_POS) {
					// Version 5.01 has 17 elements
					repetitionSep = elems[REPETITION_SEPARATOR_POS];
				} else {
					log.warn("Less than {} elements, cannot deduce the repetition separator", REPETITION_SEPARATOR_POS);
					repetitionSep = "^"; // use the default
				}

				// A full ISA gives 17 tokens: "ISA" plus 16 elements.
				if (elems.length < ISA_NUMBER_OF_ELEMENTS + 1) {
					reader.reset();
					throw new InvalidEdiException(
							"Unable to parse 'ISA' segment, expected %d elements, but found %d. " +
									"The ISA segment must have a fixed length of %d bytes and it must consist of %d elements. " +
									"All elements are required.",
							ISA_NUMBER_OF_ELEMENTS, elems.length - 1, isaSampleString.length(), ISA_NUMBER_OF_ELEMENTS);
				}

				// ISA16 is the last element inside the fixed window, and the window ends one char
				// past it, so that char is the segment terminator.
				var lastElem = elems[ISA_NUMBER_OF_ELEMENTS];
				if (StringUtils.length(lastElem) >= 2) {
					// The last element, ":", of the ISA string should have length 2,
					// the 1st char is the component element separator
					// the 2nd char is the segment terminator
					var componentElementSep = StringUtils.left(lastElem, 1);
					var segTerminator = StringUtils.substring(lastElem, 1, 2);
					ediSeparators =
							new EdiSeparators(elementSep, segTerminator, componentElementSep, repetitionSep);
					ediConsoleLogger
							.debug("Parsed ISA segment, using following separators: {}", ediSeparators);
				} else {
					ediConsoleLogger.warn("Expected the last ISA element to consist of two characters, found '{}'",
							lastElem);
				}
				// Extra tokens mean the window ran beyond the ISA, for example when short
				// fixed-width fields pull in the next segment.
				if (elems.length > ISA_NUMBER_OF_ELEMENTS + 1) {
					ediConsoleLogger.warn(
							"ISA segment is shorter than expected. Fixed length elements are probably shorter than needed. Parsed string:\n{}",
							isaSegS);
				}
			}
			// Reset the reader back to its initial position.
			reader.reset();
		} else {
			// fewer chars than a full ISA segment were found, use default separators
			ediSeparators = new EdiSeparators(EdiSeparators.DEFAULT_EDI_SEPARATORS);
			ediSeparators.ediBuf(new String(chars, 0, Math.max(numberOfCharsRead, 0)));
		}
		return ediSeparators;
	}

	/**
	 * Skip the white space up to the first character
	 *
	 * @param reader the reader
	 */
	@SneakyThrows
	private static void skipWhiteSpace(Reader reader) {

		while (true) {
			// The mark is set before every read so reset returns to just before the first letter
			// or digit. Any other char is skipped, not only whitespace. At end of input the reader
			// stays at the end.
			reader.mark(10);
			var ch = reader.read();
			if (ch < 0) {
				return;
			}
			if (Character.isLetterOrDigit(ch)) {
				// We've found our first char, now backtrack to the 1st char in the ISA segment
				break;
			}
		}
		// Rewind to 1st letter in ISA segment
		reader.reset();
	}
}
