/*
 * parseHeader reads a header string with a fixed layout. It steps from one delimiter to the next
 * by fixed offsets, pulls out a quoted name and several version fields, and returns the name. Each
 * field goes through parseVersion, but only the result for the final field is stored in
 * versionNumber. parseVersion turns a dotted string into an integer scaled to four decimal places.
 */
package app.rss;

public final class VersionParser {

	/**
	 * Static, so every call to parseHeader overwrites the values left by the one before.
	 */
	private static String name;
	private static int versionNumber;


	private static int parseVersion(String value) {
		String text;
		int number;
		int decimal;
		int fractionStart;
		int fractionLength;

		text = value.trim();
		// Text longer than seven characters is cut to six, while text of exactly seven characters
		// is kept whole.
		if (text.length() > 7) text = text.substring(0, 6);
		// Only the first two parts of a dotted version count, so "1.2.3" reads as "1.2".
		int secondDot = text.indexOf('.', text.indexOf('.') + 1);
		if (secondDot != -1) text = text.substring(0, secondDot);

		// Removes trailing digits until at most four follow the dot; "1.23456" becomes "1.2345".
		for (;;) {
			fractionStart = text.indexOf('.') + 1;
			fractionLength = text.length() - fractionStart;
			if (fractionStart > 0 && fractionLength > 4) { text = text.substring(0, text.length() - 1); } else break;
		}

		if (text.indexOf('.') == -1) {
			// A non-numeric part makes Integer.valueOf throw NumberFormatException, and nothing
			// here catches it.
			number = Integer.valueOf(text).intValue();
		} else {
			number = Integer.valueOf(new StringBuffer().append(text.substring(0, text.indexOf('.'))).append(text.substring(text.indexOf('.') +1, text.length())).toString()).intValue();
		}

		// scale to four decimal places
		decimal = text.indexOf('.') == -1 ? 0 : text.substring(text.indexOf('.') + 1, text.length()).length();
		// Examples: "1.2" gives 12, then 12000; "3" gives 30000; "1.2345" stays 12345.
		if (decimal < 4) {
			int n = 4 - decimal;
			for (int i = 0; i < n; i++) {
				number *= 10;
			}
		}

		return number;

	}

	public static String parseHeader(String data) {
		int i = 0, end = 0;
		i = data.indexOf('"');
		if (i == -1) {
			// Without any quote, the whole input is returned as the name and versionNumber is left
			// unchanged.
			name = data;
		} else {
			i++;
			end = data.indexOf('"', i);
			name = data.substring(i, end);
			// Each offset skips a fixed run of separator characters after the delimiter found, so
			// any change to the header layout moves every later field.
			i = end + 3;
			end = data.indexOf('-', i);
			data.substring(i, end - 1); // the part before '-' is skipped
			i = end + 5;
			end = data.indexOf('<', i);
			String vnumber = data.substring(i, end);
			i = end + 6;
			end = data.indexOf(',', i);
			String version = data.substring(i, end);
			i = end + 2;
			end = data.indexOf(' ', i);
			String paversion = data.substring(i, end);
			i = end + 3;
			end = data.indexOf('"', i);
			String quotedVersion = data.substring(i, end);
			i = end + 2;
			end = data.indexOf(',', i);
			String trailingVersion = data.substring(i, end);
			i = end + 1;
			// The last field runs from after the final comma to two characters before the end of
			// the data.
			String udate = data.substring(i, data.length() - 2);

			// every field is parsed, only versionNumber is kept
			parseVersion(vnumber);
			parseVersion(version.indexOf('+') == -1 ? version : version.substring(1, version.length()));
			versionNumber = parseVersion(udate);
			// Fields equal to "N/A" are skipped, so they never reach Integer.valueOf.
			if (!"N/A".equals(paversion))
				parseVersion(paversion);
			if (!"N/A".equals(quotedVersion))
				parseVersion(quotedVersion);
			if (!"N/A".equals(trailingVersion))
				parseVersion(trailingVersion);
		}
		return name;
	}
}
