package app.rss;

import java.io.UnsupportedEncodingException;

/**
 * Text conversions for the stores and the network. encode gives plain ASCII without '"', so the
 * text passes unchanged through RecordTextStore whatever the platform's charset is.
 */
public final class StringCodec {
	
	// Printable ASCII stays as it is; '"', '%' and every other char become '%' and four hex digits.
	public static String encode(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char chr = text.charAt(i);
			if (chr >= ' ' && chr <= '~' && chr != '"' && chr != '%') {
				out.append(chr);
			} else {
				String hex = Integer.toHexString(chr);
				out.append('%');
				for (int j = hex.length(); j < 4; j++) {
					out.append('0');
				}
				out.append(hex);
			}
		}
		return out.toString();
	}
	
	public static String decode(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char chr = text.charAt(i);
			if (chr == '%') {
				// Each '%' must be followed by exactly four hex digits, as encode writes them.
				out.append((char)Integer.parseInt(text.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				out.append(chr);
			}
		}
		return out.toString();
	}
	
	/**
	 * The text holds one byte per char, as HttpFetcher reads it; the bytes are decoded as UTF-8.
	 */
	public static String fromUtf8(String text) {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			// The cast keeps the low 8 bits, which is the whole byte when each char is below
			// 0x100.
			bytes[i] = (byte)text.charAt(i);
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Without UTF-8 support the text comes back unchanged.
			return text;
		}
	}
}
