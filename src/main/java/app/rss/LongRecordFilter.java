/*
 * Record filter that accepts only records longer than five bytes, whatever database it is built
 * with.
 */
package app.rss;

import javax.microedition.rms.RecordFilter;

final class LongRecordFilter implements RecordFilter {
	
	LongRecordFilter(RecordDatabase database) {
		
	}
	
	public final boolean matches(byte[] record) {
		if (record.length > 5) {
			return true;
		} else {
			return false;
		}
	}
}
