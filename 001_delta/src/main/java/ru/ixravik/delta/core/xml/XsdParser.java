/*
 * Reads an XML schema through SAX, keeps the top-level simpleType definitions whose restriction
 * base is one of the supported xs: types along with their facets, and then checks string values
 * against a stored type by its name. The handler from getContentHandler fills storage and the
 * shared error list, so it has to parse a schema before checkIt can find any type. Facet bounds
 * are parsed into BigDecimal or Long according to the base type's built-in range, and checkIt
 * routes a value to date, boolean, number or string checks that read those parsed bounds. An error
 * found during parsing empties storage at document end, getJSON serializes what was kept, and
 * getContentHandlerForDataType is a separate pass that lists xs: bases the parser cannot handle.
 */
package ru.ixravik.delta.core.xml;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XsdParser {
	private static final Logger log = LoggerFactory.getLogger(XsdParser.class);

	/**
	 * Used with matches(), so the whole value must have this shape; the text form also serves as
	 * the default pattern for gYearMonth types and is compared against a type's pattern in
	 * checkIt.
	 */
	private static final String YEAR_MONTH_TEXT = "\\d{4}-\\d{2}";
	private static final Pattern YEAR_MONTH_PATTERN = Pattern.compile(YEAR_MONTH_TEXT);
	private static final String DATE_TEXT = "\\d{4}-\\d{2}-\\d{2}";
	private static final Pattern DATE_PATTERN = Pattern.compile(DATE_TEXT);
	/**
	 * No time zone or fractional seconds are allowed, so a matching value is exactly 19 characters
	 * long and verifyDateTime can cut it at fixed positions.
	 */
	private static final String DATETIME_TEXT = "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}";
	private static final Pattern DATETIME_PATTERN = Pattern.compile(DATETIME_TEXT);

	/**
	 * Genitive month names for the day-range message in verifyDate, indexed by month minus one.
	 */
	private static final String[] MONTH = { "января", "февраля", "марта", "апреля", "мая", "июня",
			"июля", "августа", "сентября", "октября", "ноября", "декабря" };

	/**
	 * Built-in value range of an XSD base type, where either end may be null for an open side. The
	 * String constructor parses into BigDecimal for ranges that do not fit or are not kept as
	 * long, and the Long constructor keeps Long; isBigDecimal records which one, and every later
	 * cast of the objects depends on it.
	 */
	private static class MinMaxTypeRestrict {
		private final String min;
		private final Object minObject;
		private final String max;
		private final Object maxObject;
		private final boolean isBigDecimal;

		private MinMaxTypeRestrict(String min, String max) {
			this.min = min;
			this.minObject = min != null ? new BigDecimal(min) : null;
			this.max = max;
			this.maxObject = max != null ? new BigDecimal(max) : null;
			this.isBigDecimal = true;

			if (min != null && max != null) {
				// A reversed range stops construction, and since these objects are only built in
				// the Type constants, the enum would fail to initialize.
				if (((BigDecimal) minObject).compareTo((BigDecimal) maxObject) > 0) {
					throw new InvalidParameterException(String.format("min='%s' > max='%s'", min, max));
				}
			}
		}

		private MinMaxTypeRestrict(Long min, Long max) {
			this.min = min != null ? min.toString() : null;
			this.minObject = min;
			this.max = max != null ? max.toString() : null;
			this.maxObject = max;
			this.isBigDecimal = false;

			if (min != null && max != null) {
				if ((Long) minObject > (Long) maxObject) {
					throw new InvalidParameterException(String.format("min='%s' > max='%s'", min, max));
				}
			}
		}
	}

	/**
	 * Identifies which bound facet is being parsed in assign; toString gives the XSD facet name
	 * used in error text.
	 */
	private enum MinMaxRestrict {
		MIN_INCLUSIVE("minInclusive"), MIN_EXCLUSIVE(
				"minExclusive"), MAX_INCLUSIVE("maxInclusive"), MAX_EXCLUSIVE("maxExclusive");

		private final String name;

		public String toString() {
			return name;
		}

		private MinMaxRestrict(final String name) {
			this.name = name;
		}
	}

	/**
	 * Maps an XSD type name to its built-in range. Types with Long ranges (int, short, byte, the
	 * unsigned ones below long, and gYear) are checked with verifyInteger, while types with String
	 * ranges or none are handled as BigDecimal.
	 */
	private enum Type {
		BOOLEAN("xs:boolean"), DATE("xs:date"), DATETIME("xs:dateTime"), DECIMAL("xs:decimal"),
		INTEGER("xs:integer"), LONG("xs:long",
				new MinMaxTypeRestrict("-9223372036854775808", "9223372036854775807")), INT("xs:int",
						new MinMaxTypeRestrict(-2147483648L, 2147483647L)), SHORT("xs:short",
								new MinMaxTypeRestrict(-32768L, 32767L)), BYTE("xs:byte",
										new MinMaxTypeRestrict(-128L, 127L)), NON_NEGATIVE_INTEGER(
												"xs:nonNegativeInteger",
												new MinMaxTypeRestrict("0", null)), NON_POSITIVE_INTEGER(
														"xs:nonPositiveInteger",
														new MinMaxTypeRestrict(null, "0")), NORMALIZED_STRING(
																"xs:normalizedString"), POSITIVE_INTEGER(
																		"xs:positiveInteger",
																		new MinMaxTypeRestrict("1", null)), NEGATIVE_INTEGER(
																				"xs:negativeInteger",
																				new MinMaxTypeRestrict(
																						null, "-1")), STRING(
																								"xs:string"), TOKEN(
																										"xs:token"), UNSIGNED_INT(
																												"xs:unsignedInt",
																												new MinMaxTypeRestrict(
																														0L,
																														4294967295L)), UNSIGNED_LONG(
																																"xs:unsignedLong",
																																new MinMaxTypeRestrict(
																																		"0",
																																		"18446744073709551615")), UNSIGNED_SHORT(
																																				"xs:unsignedShort",
																																				new MinMaxTypeRestrict(
																																						0L,
																																						65535L)), UNSIGNED_BYTE(
																																								"xs:unsignedByte",
																																								new MinMaxTypeRestrict(
																																										0L,
																																										255L)), YEAR(
																																												"xs:gYear",
																																												new MinMaxTypeRestrict(
																																														1L,
																																														9999L)), YEAR_MONTH(
																																																"xs:gYearMonth");

		/**
		 * XSD name such as "xs:int", matched exactly against the restriction base attribute.
		 */
		private final String name;
		private final MinMaxTypeRestrict minMaxValue;

		private Type(String name) {
			this(name, null);
		}

		/**
		 * Linear scan over the constants; null, empty or unknown names give null, which the caller
		 * treats as unsupported.
		 */
		private static Type typeOf(String value) {
			if (value != null && value.length() > 0) {
				for (Type dataType : Type.values()) {
					if (dataType.name.equals(value)) {
						return dataType;
					}
				}
			}
			return null;
		}

		private Type(final String name, final MinMaxTypeRestrict minMaxValue) {
			this.name = name;
			this.minMaxValue = minMaxValue;
		}
	}

	private enum WhiteSpace {
		PRESERVE, REPLACE, COLLAPSE;

		/**
		 * Case-insensitive lookup, so "collapse" gives COLLAPSE; an unknown word is caught and
		 * turned into null like an empty value.
		 */
		private static WhiteSpace typeOf(String value) {
			if (value != null && value.length() > 0) {
				try {
					return WhiteSpace.valueOf(value.toUpperCase());
				}
				catch (IllegalArgumentException ex) {
					// неизвестное значение - возвращаем null
				}
			}
			return null;
		}
	}

	/**
	 * One parsed simpleType. Transient fields are left out by Gson, so the JSON holds the facet
	 * texts but not the name, the compiled pattern or the parsed bound objects.
	 */
	private class SimpleType {
		private final transient String name;
		/**
		 * Stays null when the definition has no restriction with a supported base, and endElement
		 * then drops the type.
		 */
		private Type type;
		private List<String> enumeration;
		/**
		 * Values taken from the ЗначТипа attribute of ЗначениеТипа children; they are collected
		 * and serialized but not used by any check.
		 */
		private List<String> sample;
		private String pattern;
		private transient Pattern pattern_compiled;
		private Integer length;
		private Integer minLength;
		private Integer maxLength;
		private Integer totalDigits;
		private Integer fractionDigits;
		/**
		 * Each bound facet keeps its text for messages next to a parsed object, a BigDecimal or a
		 * Long according to isBigDecimal; verifyDecimal and verifyInteger compare only the
		 * objects.
		 */
		private String maxInclusive;
		private transient Object maxInclusiveObject;
		private String maxExclusive;
		private transient Object maxExclusiveObject;
		private String minInclusive;
		private transient Object minInclusiveObject;
		private String minExclusive;
		private transient Object minExclusiveObject;
		private WhiteSpace whiteSpace;

		/**
		 * Fills an inclusive bound from the base type's range on each side where the schema gave
		 * neither facet. For xs:byte without max facets, maxInclusive becomes "127" and
		 * maxInclusiveObject 127L, so verifyInteger enforces the built-in limit too.
		 */
		private void assignMinMaxDefault() {
			if (type.minMaxValue != null) {
				if (maxInclusive == null && maxExclusive == null) {
					maxInclusive = type.minMaxValue.max;
					maxInclusiveObject = type.minMaxValue.maxObject;
				}
				if (minInclusive == null && minExclusive == null) {
					minInclusive = type.minMaxValue.min;
					minInclusiveObject = type.minMaxValue.minObject;
				}
			}
		}

		/**
		 * Types without a built-in range (decimal, integer, strings, dates) report true, so any
		 * bound facets on them are parsed as BigDecimal.
		 */
		private boolean isBigDecimal() {
			if (type.minMaxValue == null) {
				return true;
			}
			else {
				return type.minMaxValue.isBigDecimal;
			}
		}

		/**
		 * Drops the enumeration and sample lists; afterwards verifyEnumeration finds no
		 * enumeration for this type.
		 */
		private void clear() {
			if (enumeration != null) {
				enumeration.clear();
				enumeration = null;
			}
			if (sample != null) {
				sample.clear();
				sample = null;
			}
		}

		private SimpleType(final String name) {
			this.name = name;
		}
	}

	/**
	 * Types that passed parsing, keyed by their name attribute; a later definition with the same
	 * name replaces the earlier one.
	 */
	private final Map<String, SimpleType> storage = new HashMap<>();
	/**
	 * Base or whiteSpace values that could not be mapped, logged once at document end.
	 */
	private final Set<String> unsupportedType = new HashSet<>();
	/**
	 * Shared by parsing and checking: the handler appends facet problems, and checkIt clears it
	 * and returns this same instance, so a caller's list is overwritten by the next call.
	 */
	private final List<String> error = new ArrayList<>();

	/**
	 * Each call returns a fresh handler with its own depth counters, but all of them write into
	 * this parser's storage, unsupportedType and error.
	 */
	ContentHandler getContentHandler() {
		return new DefaultHandler() {
			// Current element depth; the schema root is level 1, so its direct children are level
			// 2.
			private int level = 0;
			// Depth of the simpleType being collected, or 0 when none is.
			private int current = 0;
			// Depth of the open restriction element, or 0; while non-zero, child elements are read
			// as facets.
			private int restriction = 0;
			private SimpleType simpleType;

			@Override
			public void startDocument() throws SAXException {
				// Only storage is reset here; the error and unsupportedType collections keep their
				// contents until checkIt or clear runs.
				storage.clear();
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException {
				level++;

				if (simpleType == null) {
					// Only simpleType elements directly under the root are collected; named or
					// anonymous ones nested deeper are ignored.
					if (level == 2 && localName.equals("simpleType")) {
						current = level;
						simpleType = new SimpleType(attributes.getValue("name"));
					}
				}
				else {
					if (restriction == 0) {
						// Samples are taken only outside a restriction element.
						if (localName.equals("ЗначениеТипа")) {
							if (simpleType.sample == null) {
								simpleType.sample = new ArrayList<>();
							}
							simpleType.sample.add(attributes.getValue("ЗначТипа"));
						}
						else {
							if (localName.equals("restriction")) {
								String value = attributes.getValue("base");
								// An unknown base drops the whole type through unsupported, so its
								// facets are never read because simpleType is null from then on.
								simpleType.type = Type.typeOf(value);
								if (simpleType.type == null) {
									unsupported(value);
								}
								else {
									restriction = level;
								}
							}
						}
					}
					else {
						String value = attributes.getValue("value");
						// Any element inside the restriction is matched by local name; names not
						// listed here are skipped, and a later facet of the same kind overwrites
						// an earlier one except for enumeration, which accumulates.
						switch (localName) {
						case "pattern":
							simpleType.pattern = value;
							break;
						case "enumeration":
							if (simpleType.enumeration == null) {
								simpleType.enumeration = new ArrayList<>();
							}
							simpleType.enumeration.add(value);
							break;
						case "length":
							// A non-integer value throws NumberFormatException out of the handler,
							// which ends the parse.
							simpleType.length = Integer.valueOf(value);
							break;
						case "minLength":
							simpleType.minLength = Integer.valueOf(value);
							break;
						case "maxLength":
							simpleType.maxLength = Integer.valueOf(value);
							break;
						case "totalDigits":
							simpleType.totalDigits = Integer.valueOf(value);
							break;
						case "fractionDigits":
							simpleType.fractionDigits = Integer.valueOf(value);
							break;
						case "maxInclusive":
							simpleType.maxInclusive = value;
							break;
						case "maxExclusive":
							simpleType.maxExclusive = value;
							break;
						case "minInclusive":
							simpleType.minInclusive = value;
							break;
						case "minExclusive":
							simpleType.minExclusive = value;
							break;
						// The whiteSpace facet only selects a check for verifyString; an unknown
						// value drops the type.
						case "whiteSpace":
							simpleType.whiteSpace = WhiteSpace.typeOf(value);
							if (simpleType.whiteSpace == null) {
								unsupported(value);
							}
							break;
						}
					}
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// Leaving the restriction element switches facet reading off for any later
				// siblings.
				if (restriction == level) {
					restriction = 0;
				}
				// Resetting current here makes the next test false, so the type is neither
				// validated nor stored.
				if (current == level && simpleType.type == null) {
					// A type defined by list or union has no restriction base and is not stored.
					simpleType = null;
					current = 0;
				}
				if (current == level) {
					// Facet strings are parsed and cross-checked first; only then are missing
					// sides filled from the built-in range, whose objects are already parsed.
					checkMinMaxInclusiveExclusive();
					simpleType.assignMinMaxDefault();

					switch (simpleType.type) {
					case YEAR_MONTH:
						// A gYearMonth type without its own pattern gets the built-in one, which
						// checkIt recognizes by text and does not test twice.
						if (simpleType.pattern == null) {
							simpleType.pattern = YEAR_MONTH_TEXT;
							simpleType.pattern_compiled = YEAR_MONTH_PATTERN;
						}
						break;
					}

					// The error list covers the whole document, so once any type has an error no
					// later type is stored either.
					if (XsdParser.this.error.size() == 0) {
						storage.put(simpleType.name, simpleType);
					}
					simpleType = null;
				}
				// Decremented last so the depth tests above compare against the depth of the
				// element now ending.
				level--;
			}

			@Override
			public void endDocument() {
				if (unsupportedType.size() > 0) {
					log.warn("Неподдерживаемые типы: {}", unsupportedType);
				}
				// Parsing is all-or-nothing: any recorded error leaves storage empty.
				if (error.size() > 0) {
					storage.clear();
				}
			}

			// Records the offending value and abandons the current type; the depth counters keep
			// working, so its remaining elements are ignored.
			private void unsupported(String value) {
				unsupportedType.add(value);
				simpleType = null;
				current = 0;
			}

			// On each side, having both the inclusive and exclusive facet is an error and neither
			// is parsed; otherwise the present one is parsed by assign. The min side is then
			// compared with the max side.
			private void checkMinMaxInclusiveExclusive() {
				if (simpleType.maxInclusive != null) {
					if (simpleType.maxExclusive != null) {
						error.add(String.format(
								"Тип '%s' содержит оба элемента maxInclusive='%s' и maxExclusive='%s'", simpleType.type.name,
								simpleType.maxInclusive, simpleType.maxExclusive));
					}
					else {
						simpleType.maxInclusiveObject = assign(MinMaxRestrict.MAX_INCLUSIVE, simpleType.maxInclusive);
					}
				}
				else if (simpleType.maxExclusive != null) {
					simpleType.maxExclusiveObject = assign(MinMaxRestrict.MAX_EXCLUSIVE, simpleType.maxExclusive);
				}

				if (simpleType.minInclusive != null) {
					if (simpleType.minExclusive != null) {
						error.add(String.format(
								"Тип '%s' содержит оба элемента minInclusive='%s' и minExclusive='%s'", simpleType.type.name,
								simpleType.minInclusive, simpleType.minExclusive));
					}
					else {
						simpleType.minInclusiveObject = assign(MinMaxRestrict.MIN_INCLUSIVE, simpleType.minInclusive);
					}
				}
				else if (simpleType.minExclusive != null) {
					simpleType.minExclusiveObject = assign(MinMaxRestrict.MIN_EXCLUSIVE, simpleType.minExclusive);
				}

				// поиск несогласованных max/min
				if (simpleType.minInclusive != null) {
					if (simpleType.maxInclusive != null) {
						// For minInclusive 5 and maxInclusive 3, the comparison gives 5 > 3 and an
						// error; equal bounds pass since a single value remains allowed.
						if (simpleType.isBigDecimal() ? ((BigDecimal) simpleType.minInclusiveObject)
								.compareTo((BigDecimal) simpleType.maxInclusiveObject) > 0
								: ((Long) simpleType.minInclusiveObject) > ((Long) simpleType.maxInclusiveObject)) {
							error.add(String.format(
									"Ограничение типа '%s': minInclusive='%s' должно быть <= maxInclusive='%s'", simpleType.type.name,
									simpleType.minInclusive, simpleType.maxInclusive));
						}
					}
					else if (simpleType.maxExclusive != null) {
						// With an exclusive maximum, equality already leaves nothing allowed, so
						// minInclusive 4 and maxExclusive 4 is an error.
						if (simpleType.isBigDecimal() ? ((BigDecimal) simpleType.minInclusiveObject)
								.compareTo((BigDecimal) simpleType.maxExclusiveObject) >= 0
								: ((Long) simpleType.minInclusiveObject) >= ((Long) simpleType.maxExclusiveObject)) {
							error.add(String.format(
									"Ограничение типа '%s': minInclusive='%s' должно быть < maxExclusive='%s'", simpleType.type.name,
									simpleType.minInclusive, simpleType.maxExclusive));
						}
					}
				}
				else if (simpleType.minExclusive != null) {
					if (simpleType.maxInclusive != null) {
						boolean isError;
						// For integer types the smallest allowed value is minExclusive + 1:
						// minExclusive 5 with maxInclusive 5 gives 6 > 5 and an error, while
						// maxInclusive 6 passes.
						if (simpleType.isBigDecimal()) {
							BigDecimal n = (BigDecimal) simpleType.minExclusiveObject;
							// Only xs:decimal keeps its exclusive minimum as is, since it has no
							// next integer value.
							if (!simpleType.type.equals(Type.DECIMAL)) {
								n = n.add(BigDecimal.ONE);
							}
							isError = n.compareTo((BigDecimal) simpleType.maxInclusiveObject) > 0;
						}
						else {
							Long n = (Long) simpleType.minExclusiveObject;
							isError = ++n > (Long) simpleType.maxInclusiveObject;
						}
						if (isError) {
							error.add(String.format(
									"Ограничение типа '%s': minExclusive='%s' должно быть <= maxInclusive='%s'",
									simpleType.type.name, simpleType.minExclusive, simpleType.maxInclusive));
						}
					}
					else if (simpleType.maxExclusive != null) {
						// For integer types, minExclusive 3 and maxExclusive 4 give 4 >= 4 and an
						// error because no integer lies strictly between them.
						boolean isError;
						if (simpleType.isBigDecimal()) {
							BigDecimal n = (BigDecimal) simpleType.minExclusiveObject;
							if (!simpleType.type.equals(Type.DECIMAL)) {
								n = n.add(BigDecimal.ONE);
							}
							isError = n.compareTo((BigDecimal) simpleType.maxExclusiveObject) >= 0;
						}
						else {
							Long n = (Long) simpleType.minExclusiveObject;
							isError = ++n >= (Long) simpleType.maxExclusiveObject;
						}
						if (isError) {
							error.add(String.format(
									"Ограничение типа '%s': minExclusive='%s' должно быть < maxExclusive='%s'",
									simpleType.type.name, simpleType.minExclusive, simpleType.maxExclusive));
						}
					}
				}
			}

			// Parses a bound facet in the same representation as the type's built-in range and
			// returns it, so later comparisons can cast safely. Bound violations are only flagged
			// in the try block; the finally block adds the message, with the built-in limit named
			// in it.
			private Object assign(MinMaxRestrict restrict, String value) {
				boolean restrictError = false;
				try {
					// For BigDecimal types other than xs:decimal, a bound with a fractional part
					// is an error but is still returned.
					if (simpleType.isBigDecimal()) {
						BigDecimal n = new BigDecimal(value);
						// stripTrailingZeros lets "5.0" pass as an integer with scale 0, while
						// "5.5" keeps scale 1 and is rejected.
						if (!simpleType.type.equals(Type.DECIMAL) && n.stripTrailingZeros().scale() > 0) {
							error.add(String.format("Для типа '%s' требуется целочисленное значение ограничения '%s'",
									simpleType.type.name, restrict));
						}

						// A max facet is compared only with the type's max and a min facet only
						// with its min. For xs:nonNegativeInteger, minInclusive "-1" is below "0"
						// and is flagged.
						if (simpleType.type.minMaxValue != null) {
							switch (restrict) {
							case MAX_EXCLUSIVE:
							case MAX_INCLUSIVE:
								if (simpleType.type.minMaxValue.maxObject != null) {
									restrictError = n
											.compareTo((BigDecimal) simpleType.type.minMaxValue.maxObject) > 0;
								}
								break;
							case MIN_EXCLUSIVE:
							case MIN_INCLUSIVE:
								if (simpleType.type.minMaxValue.minObject != null) {
									restrictError = n
											.compareTo((BigDecimal) simpleType.type.minMaxValue.minObject) < 0;
								}
								break;
							}
						}
						return n;
					}
					else {
						// A text that is not a whole number or exceeds the long range throws
						// NumberFormatException out of the handler.
						Long n = Long.valueOf(value);
						if (simpleType.type.minMaxValue != null) {
							switch (restrict) {
							case MAX_EXCLUSIVE:
							case MAX_INCLUSIVE:
								if (simpleType.type.minMaxValue.maxObject != null) {
									// For xs:byte, maxInclusive "200" gives 200 > 127, and the
									// message says it must be <= '127'.
									restrictError = n > (Long) simpleType.type.minMaxValue.maxObject;
								}
								break;
							case MIN_EXCLUSIVE:
							case MIN_INCLUSIVE:
								if (simpleType.type.minMaxValue.minObject != null) {
									restrictError = n < (Long) simpleType.type.minMaxValue.minObject;
								}
								break;
							}
						}
						return n;
					}
				}
				finally {
					if (restrictError) {
						switch (restrict) {
						case MAX_EXCLUSIVE:
						case MAX_INCLUSIVE:
							error.add(String.format("Нарушено ограничение типа '%s': %s='%s' должно быть <= '%s'",
									simpleType.type, restrict, value, simpleType.type.minMaxValue.max));
							break;
						default:
							error.add(String.format("Нарушено ограничение типа '%s': %s='%s' должно быть >= '%s'",
									simpleType.type, restrict, value, simpleType.type.minMaxValue.min));
							break;
						}
					}
				}
			}
		};
	}

	/**
	 * Gson writes the storage map, so the JSON is an object keyed by type name with the
	 * non-transient fields of each type.
	 */
	String getJSON() {
		List<SimpleType> sortedList = new ArrayList<>(storage.values());
		Collections.sort(sortedList, new Comparator<SimpleType>() {
			@Override
			public int compare(SimpleType o1, SimpleType o2) {
				return o1.name.compareTo(o2.name);
			}
		});
		Gson gson = new Gson();
		return gson.toJson(storage);
	}

	/**
	 * Looks up the type by name and validates the value with the checks chosen by its base type.
	 * The returned list is the shared error field, empty when the value passed.
	 */
	public List<String> checkIt(String key, String value) {
		this.error.clear();
		if (value == null) {
			this.error.add("Отсутствует значение для проверки, тип '" + key + "'");
			return this.error;
		}
		SimpleType simpleType = storage.get(key);
		if (simpleType == null) {
			this.error.add("Тип '" + key + "' не найден");
			return this.error;
		}

		// Every check appends to the error list rather than stopping, except where a branch
		// returns or breaks early.
		switch (simpleType.type) {
		case YEAR_MONTH:
			// Month range is checked only when the shape matches, because otherwise characters 5
			// to 7 may not exist or may not be digits.
			verifyPattern(YEAR_MONTH_PATTERN, value);
			if (YEAR_MONTH_PATTERN.matcher(value).matches()) {
				verifyMonth(value.substring(5, 7));
			}

			if (simpleType.pattern != null) {
				// A type pattern equal to the built-in text would repeat the check just made, so
				// only a different pattern is applied.
				if (!YEAR_MONTH_TEXT.equals(simpleType.pattern)) {
					verifyPattern(simpleType, value);
				}
			}

			// The enumeration is tested after the format checks, so a value can collect both kinds
			// of error.
			verifyEnumeration(simpleType, value); // ячейку обязательно проверить в
			// enumeration, если она там
			// указана
			break;
		case BOOLEAN:
			boolean ok = false;
			// Surrounding whitespace is ignored: " true " is accepted, while "TRUE" or "yes" are
			// rejected.
			value = value.trim();
			switch (value.length()) {
			case 1:
				switch (value.charAt(0)) {
				case '0':
				case '1':
					ok = true;
				}
				break;
			case 4:
				ok = value.equals("true");
				break;
			case 5:
				ok = value.equals("false");
				break;
			}
			if (!ok) {
				this.error.add(String.format("Значение '%s' не булевого типа", value));
			}
			break;
		case DATE:
			verifyPattern(DATE_PATTERN, value);
			if (DATE_PATTERN.matcher(value).matches()) {
				verifyDate(value);
			}

			if (simpleType.pattern != null) {
				if (!DATE_TEXT.equals(simpleType.pattern)) {
					verifyPattern(simpleType, value);
				}
			}

			verifyEnumeration(simpleType, value);
			break;
		case DATETIME:
			verifyPattern(DATETIME_PATTERN, value);
			if (DATETIME_PATTERN.matcher(value).matches()) {
				verifyDateTime(value);
			}

			if (simpleType.pattern != null) {
				if (!DATETIME_TEXT.equals(simpleType.pattern)) {
					verifyPattern(simpleType, value);
				}
			}

			verifyEnumeration(simpleType, value);
			break;
		// These base types have BigDecimal ranges or none, so their bound objects are BigDecimal.
		case DECIMAL:
		case INTEGER:
		case LONG:
		case NON_POSITIVE_INTEGER:
		case NEGATIVE_INTEGER:
		case NON_NEGATIVE_INTEGER:
		case POSITIVE_INTEGER:
		case UNSIGNED_LONG:
			verifyDecimal(simpleType, value);
			break;
		// These base types have Long ranges, so their bound objects are Long and verifyInteger
		// casts them as such.
		case INT:
		case SHORT:
		case BYTE:
		case UNSIGNED_INT:
		case UNSIGNED_SHORT:
		case UNSIGNED_BYTE:
			verifyInteger(simpleType, value);
			break;
		// A token goes through three stages by falling through: edge spaces, then doubled spaces,
		// then tabs and line breaks, and finally the string facets. The first failing stage breaks
		// out, so "a  b" reports only the doubled space.
		case TOKEN:
			if (value.length() > 0) {
				if (value.charAt(0) == ' ' || value.charAt(value.length() - 1) == ' ') {
					this.error
							.add(String.format("Строка '%s' содержит начальные/конечные пробелы", value));
					break;
				}
			}
			if (!verifyWhiteSpace(WhiteSpace.COLLAPSE, value)) {
				// идем дальше
			}
			else {
				break;
			}
		// Reached either directly for xs:normalizedString or by falling through from TOKEN.
		case NORMALIZED_STRING:
			if (!verifyWhiteSpace(WhiteSpace.REPLACE, value)) {
				// идем дальше
			}
			else {
				break;
			}
		case STRING:
			verifyString(simpleType, value);
			break;
		// gYear is checked as a plain integer with the built-in range 1..9999 filled in at parse
		// time, so "0" or "10000" fail the bound checks.
		case YEAR:
			verifyInteger(simpleType, value);
			break;
		default:
			this.error.add("Неподдерживаемый тип: " + simpleType.type.toString());
			return this.error;
		}

		return this.error;
	}

	/**
	 * Stored types remain in storage after this; only their list facets, the unsupported set and
	 * the errors are emptied.
	 */
	public void clear() {
		for (SimpleType simpleType : storage.values()) {
			simpleType.clear();
		}
		unsupportedType.clear();
		this.error.clear();
	}

	/**
	 * Проверка числовых типов данных: decimal, integer, long,
	 * non-positive-integer, negative-integer, non-negative-integer,
	 * positive-integer, unsigned-long и расширяющих их
	 */
	private void verifyDecimal(SimpleType simpleType, String value) {
		// Integer types reject any '.' before parsing, so "5.0" fails for xs:integer even though
		// it is numerically whole.
		if (!simpleType.type.equals(Type.DECIMAL) && value.indexOf('.') >= 0) {
			this.error.add(String.format("Значение '%s' не соответствует типу '%s'", value,
					simpleType.type.name));
			return;
		}

		// When an enumeration exists it replaces the pattern, digit and bound checks for this
		// value.
		if (verifyEnumeration(simpleType, value)) {
			return;
		}

		// A pattern mismatch is recorded but does not stop the numeric checks that follow.
		verifyPattern(simpleType, value);

		BigDecimal n;
		try {
			n = new BigDecimal(value);
		}
		catch (NumberFormatException e) {
			this.error.add(String.format("Значение '%s' не соответствует типу '%s'", value,
					simpleType.type.name));
			return;
		}

		if (simpleType.totalDigits != null) {
			// Trailing zeros are not counted: "120.50" becomes 120.5 with precision 4, and "1200"
			// becomes 1.2E+3 with precision 2.
			int count = n.stripTrailingZeros().precision();
			if (count > simpleType.totalDigits) {
				this.error.add(String.format(
						"Значение '%s' содержит %d цифр при ограничении не более %d", value, count,
						simpleType.totalDigits));
			}
		}
		if (simpleType.fractionDigits != null) {
			// "1.250" strips to 1.25, giving scale 2; whole numbers give a scale of zero or below
			// and never exceed the limit.
			int count = n.stripTrailingZeros().scale();
			if (count > simpleType.fractionDigits) {
				this.error.add(String.format(
						"Значение '%s' содержит %d цифр дробной части при ограничении не более %d", value, count,
						simpleType.fractionDigits));
			}
		}
		// The bound objects here include those filled from the built-in range by
		// assignMinMaxDefault.
		if (simpleType.maxInclusiveObject != null) {
			if (n.compareTo((BigDecimal) simpleType.maxInclusiveObject) > 0) {
				this.error.add(String.format("Значение '%s' должно быть меньше или равно '%s'", value,
						simpleType.maxInclusive));
			}
		}
		if (simpleType.maxExclusiveObject != null) {
			if (n.compareTo((BigDecimal) simpleType.maxExclusiveObject) >= 0) {
				this.error.add(String.format("Значение '%s' должно быть меньше '%s'", value,
						simpleType.maxExclusive));
			}
		}
		if (simpleType.minInclusiveObject != null) {
			if (n.compareTo((BigDecimal) simpleType.minInclusiveObject) < 0) {
				this.error.add(String.format("Значение '%s' должно быть больше или равно '%s'", value,
						simpleType.minInclusive));
			}
		}
		if (simpleType.minExclusiveObject != null) {
			if (n.compareTo((BigDecimal) simpleType.minExclusiveObject) <= 0) {
				this.error.add(String.format("Значение '%s' должно быть больше '%s'", value,
						simpleType.minExclusive));
			}
		}
	}

	/**
	 * Проверка целочисленных типов данных: byte, int, short, unsigned-byte,
	 * unsigned-int, unsigned-short и расширяющих их
	 */
	private void verifyInteger(SimpleType simpleType, String value) {
		try {
			// Parsing comes first, so a non-integer or a value outside the long range gets one
			// error and no other checks.
			Long longValue = Long.valueOf(value);

			// As with decimals, an enumeration ends the checks for this value.
			if (verifyEnumeration(simpleType, value)) {
				return;
			}

			verifyPattern(simpleType, value);

			if (simpleType.totalDigits != null) {
				// Digits are counted from the text, minus the sign for negatives: "-123" counts 3,
				// and leading zeros count, so "007" counts 3.
				int count = (longValue < 0) ? value.length() - 1 : value.length();
				if (count > simpleType.totalDigits) {
					this.error.add(String.format(
							"Значение '%s' содержит %d цифр при ограничении не более %d", value, count,
							simpleType.totalDigits));
				}
			}
			// Each bound is tested on its own, so a value can collect more than one bound error.
			if (simpleType.maxInclusiveObject != null) {
				if (longValue > (Long) simpleType.maxInclusiveObject) {
					this.error.add(String.format("Значение '%s' должно быть меньше или равно '%s'", value,
							simpleType.maxInclusive));
				}
			}
			if (simpleType.maxExclusiveObject != null) {
				if (longValue >= (Long) simpleType.maxExclusiveObject) {
					this.error.add(String.format("Значение '%s' должно быть меньше '%s'", value,
							simpleType.maxExclusive));
				}
			}
			if (simpleType.minInclusiveObject != null) {
				if (longValue < (Long) simpleType.minInclusiveObject) {
					this.error.add(String.format("Значение '%s' должно быть больше или равно '%s'", value,
							simpleType.minInclusive));
				}
			}
			if (simpleType.minExclusiveObject != null) {
				if (longValue <= (Long) simpleType.minExclusiveObject) {
					this.error.add(String.format("Значение '%s' должно быть больше '%s'", value,
							simpleType.minExclusive));
				}
			}
		}
		catch (NumberFormatException e) {
			this.error
					.add(String.format("Значение '%s' не является целочисленным числом", value));
		}
	}

	private void verifyString(SimpleType simpleType, String value) {
		// An enumeration match or mismatch ends the string checks.
		if (verifyEnumeration(simpleType, value)) {
			return;
		}

		// A whiteSpace violation also ends the checks, so pattern and length are not tested for
		// that value.
		if (verifyWhiteSpace(simpleType, value)) {
			return;
		}

		verifyPattern(simpleType, value);

		// Lengths are measured with String.length, in UTF-16 units; with maxLength 3, "abcd" is
		// reported.
		if (simpleType.length != null && simpleType.length != value.length()) {
			this.error.add(String.format(
					"Для значения '%s' длина строки '%d' не соответствует требуемой '%d'", value,
					value.length(), simpleType.length));
		}
		if (simpleType.minLength != null && simpleType.minLength > value.length()) {
			this.error.add(String.format(
					"Для значения '%s' минимальная длина строки '%d' не соответствует требуемой '%d'",
					value, value.length(), simpleType.minLength));
		}
		if (simpleType.maxLength != null && simpleType.maxLength < value.length()) {
			this.error.add(String.format(
					"Для значения '%s' максимальная длина строки '%d' не соответствует требуемой '%d'",
					value, value.length(), simpleType.maxLength));
		}
	}

	// Возвращает признак, что проверили все, больше проверять не надо
	private boolean verifyEnumeration(SimpleType simpleType, String value) {
		if (simpleType.enumeration != null) {
			// Membership is exact text equality, so "1.0" does not match an enumeration entry "1".
			if (!simpleType.enumeration.contains(value)) {
				this.error.add(String.format("Значение '%s' отсутствует в списке допустимых '%s'",
						value, String.join(", ", simpleType.enumeration)));
			}
			return true;
		}
		return false;
	}

	private void verifyPattern(Pattern pattern, String value) {
		// matches() requires the pattern to cover the whole value, not just a part of it.
		if (!pattern.matcher(value).matches()) {
			this.error.add(
					String.format("Значение '%s' не соответствует шаблону '%s'", value, pattern.toString()));
		}
	}

	private void verifyPattern(SimpleType simpleType, String value) {
		if (simpleType.pattern != null) {
			// The pattern is compiled on first use and cached in the transient field; a pattern
			// that is not a valid Java regex throws PatternSyntaxException here.
			if (simpleType.pattern_compiled == null) {
				simpleType.pattern_compiled = Pattern.compile(simpleType.pattern);
			}
			verifyPattern(simpleType.pattern_compiled, value);
		}
	}

	// возвращает признак ошибки
	private boolean verifyWhiteSpace(SimpleType simpleType, String value) {
		// Without a whiteSpace facet no whitespace check applies.
		if (simpleType.whiteSpace != null) {
			return verifyWhiteSpace(simpleType.whiteSpace, value);
		}
		return false;
	}

	// возвращает признак ошибки
	private boolean verifyWhiteSpace(WhiteSpace whiteSpace, String value) {
		// PRESERVE allows anything. REPLACE rejects any tab, carriage return or line feed, and
		// COLLAPSE here only looks for two adjacent spaces.
		switch (whiteSpace) {
		case REPLACE:
			if (value.indexOf('\t') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
				this.error.add(String.format(
						"Строка '%s' содержит символ #x9 (табуляция), #xA (новая строка) или #xD (возврат каретки)",
						value));
				return true;
			}
			break;
		case COLLAPSE:
			if (value.indexOf("  ") >= 0) {
				this.error.add(String.format(
						"Строка '%s' содержит дублирующие символа #x20 (пробел)", value));
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Returns 0 after recording an error so verifyDate can stop before indexing MONTH.
	 */
	private int verifyMonth(String value) {
		int month = Integer.valueOf(value);
		if (month < 1 || month > 12) {
			this.error.add(
					String.format("Значение %s вне допустимого диапазона номера месяца 1..12", value));
			return 0;
		}
		return month;
	}

	private void verifyDate(String value) {
		// The value is already known to match DATE_PATTERN, so the fixed substrings are digits.
		int year = Integer.valueOf(value.substring(0, 4));
		int daysInMonth;
		int month = verifyMonth(value.substring(5, 7));
		if (month == 0) {
			return;
		}
		// Gregorian leap years: 2024 and 2000 give 29 days, 1900 and 2023 give 28.
		if (month == 2) {
			if (year % 4 == 0) {
				if (year % 100 == 0) {
					daysInMonth = year % 400 == 0 ? 29 : 28;
				}
				else {
					daysInMonth = 29;
				}
			}
			else {
				daysInMonth = 28;
			}
		}
		else {
			// Before August even months have 30 days and from August odd months do: April (4)
			// gives 30, July (7) 31, August (8) 31, September (9) 30.
			daysInMonth = month % 2 == (month < 8 ? 0 : 1) ? 30 : 31;
		}
		int day = Integer.valueOf(value.substring(8, 10));
		if (day < 1 || day > daysInMonth) {
			this.error.add(String.format("Значение дня %d не допустимо для %s %d года", day,
					MONTH[month - 1], year));
		}
	}

	/**
	 * Checks one two-digit time field against 0..max; the value is already known to be digits from
	 * the pattern match.
	 */
	private void verifyDateTime(String value, int max, String name) {
		int token = Integer.valueOf(value);
		if (token < 0 || token > max) {
			this.error.add(String.format("Значение %d вне допустимого диапазона %s 0..%d", token, name, max));
		}
	}

	private void verifyDateTime(String value) {
		// The first ten characters form the date part, so the day check and leap-year rule apply
		// to date-times as well.
		verifyDate(value.substring(0, 10));
		verifyDateTime(value.substring(11, 13), 23, "часов");
		verifyDateTime(value.substring(14, 16), 59, "минут");
		verifyDateTime(value.substring(17, 19), 59, "секунд");
	}

	/**
	 * Independent of any parser instance: reports xs: restriction bases that Type does not know,
	 * adding them to the caller's set, which collapses duplicates.
	 */
	static ContentHandler getContentHandlerForDataType(Set<String> set) {
		return new DefaultHandler() {

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException {
				// No depth is tracked, so restrictions at any nesting level are inspected, unlike
				// the simpleType collection above.
				if (localName.equals("restriction")) {
					String name = attributes.getValue("base");
					if (name != null) {
						if (name.startsWith("xs:")) {
							if (Type.typeOf(name) == null) {
								set.add(name);
							}
						}
					}
				}
			}
		};
	}

}
