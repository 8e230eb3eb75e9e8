/*
 * Reads the name inside encoding="..." and converts the raw feed text to match. UTF-8 text is
 * decoded with StringCodec.fromUtf8. windows-1251 text is first rewritten as UTF-8 byte pairs and
 * then decoded the same way. The names "KOI-8" and the empty name give null. Any other name
 * returns the input unchanged, and text without the marker is returned as it is before any
 * conversion.
 */
package app.rss;

public final class EncodingConverter {

	private String encodingMarker = "encoding=\"";

	public final String convertEncoding(String rawXmlData) {
		String convertedXmlData = null;
		String encoding = new String();
		int encodingStart = 0;
		encodingStart = rawXmlData.indexOf(encodingMarker);
		if (encodingStart == -1) {
			return rawXmlData;
		}
		// The name runs from just after the opening quote to the next quote; for encoding="UTF-8"
		// it is UTF-8.
		encodingStart += encodingMarker.length();
		int encodingEnd = rawXmlData.indexOf("\"", encodingStart);
		encoding = rawXmlData.substring(encodingStart, encodingEnd);

		System.out.println("Encoding: " + encoding);

		// convert the data according to the declared encoding
		if (encoding.hashCode() == "UTF-8".hashCode()) {
			convertedXmlData = StringCodec.fromUtf8(rawXmlData);
		} else if (encoding.hashCode() == "windows-1251".hashCode()) {
			// Cyrillic letters are written as UTF-8 byte pairs, then decoded; other non-ASCII chars are dropped
			String tmp_convertedXmlData = new String();
			// Each char above 127 is read as one source byte. Example: 192 becomes 208 then 144,
			// and 240 becomes 209 then 128. ASCII characters pass through unchanged.
			for (int i = 0; i < rawXmlData.length(); i++) {
				char chr = rawXmlData.charAt(i);
				if (chr <= 127) {
					tmp_convertedXmlData += String.valueOf(chr);
				} else if (chr >= 192 && chr <= 207) {
					tmp_convertedXmlData += String.valueOf((char)208) + String.valueOf((char)(chr - 48));
				} else if (chr >= 208 && chr <= 239 ) {
					tmp_convertedXmlData += String.valueOf((char)208) + String.valueOf((char)(chr - 48));
				} else if (chr >= 240 && chr <= 255) {
					tmp_convertedXmlData += String.valueOf((char)209) + String.valueOf((char)(chr - 112));
				} else if (chr == 184) {
					tmp_convertedXmlData += String.valueOf((char)209) + String.valueOf((char)145);
				} else if (chr == 168) {
					tmp_convertedXmlData += String.valueOf((char)208) + String.valueOf((char)129);
				}
			}
			convertedXmlData = StringCodec.fromUtf8(tmp_convertedXmlData);
		} else if (encoding.hashCode() == "KOI-8".hashCode() || encoding.hashCode() == "".hashCode()) {
			// not converted, null is returned
		} else {
			convertedXmlData = rawXmlData;
		}

		return convertedXmlData;
	}


}
