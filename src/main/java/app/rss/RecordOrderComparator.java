/*
 * Orders two records by the header text VersionParser.parseHeader extracts from each.
 * String.compareTo's result is mapped to -1, 0 or 1, the PRECEDES, EQUIVALENT and FOLLOWS values
 * RecordComparator expects.
 */
package app.rss;

import javax.microedition.rms.RecordComparator;

final class RecordOrderComparator implements RecordComparator {
	
	RecordOrderComparator(RecordDatabase database) {
		
	}
	
	public final int compare(byte[] rec1, byte[] rec2) {
		
		String s1 = new String(rec1);
		String name1 = VersionParser.parseHeader(s1);
		
		String s2 = new String(rec2);
		String name2 = VersionParser.parseHeader(s2);
		
		int result = 0;
		
		result = name1.compareTo(name2);
		
		if (result < 0) {
			return -1;
		}
		
		if (result == 0) {
			return 0;
		}
		
		if (result > 0) {
			return 1;
		}
		
		return result;
	}
}
