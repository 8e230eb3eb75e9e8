/*
 * Extends RecordDatabase by installing a RecordOrderComparator for this store and by listing
 * records through a LongRecordFilter, with no comparator and no live updating.
 */
package app.rss;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsStore extends RecordDatabase {

	public RmsStore() {
		comparator = new RecordOrderComparator(this);
	}


	public final synchronized RecordEnumeration records() throws RecordStoreNotOpenException {
		return store.enumerateRecords(new LongRecordFilter(this), null, false);
	}

}
