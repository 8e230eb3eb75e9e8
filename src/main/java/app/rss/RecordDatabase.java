/*
 * Base class for an RMS record store that keeps a counter in record 1 and a list, recordIds, of
 * the ids found readable. open loads the counter and probes ids up to it. close deletes a store
 * that is left empty. append adds a record and rewrites the counter, and replace overwrites the
 * first record that the subclass's comparator matches.
 */
package app.rss;

import java.util.Enumeration;
import java.util.Vector;

public abstract class RecordDatabase {
	/**
	 * Instance of database.
	 */
	protected volatile javax.microedition.rms.RecordStore store = null;
	
	/**
	 * Vector holds records indexes.
	 */
	private volatile Vector recordIds = null;
	
	/**
	 * Highest record id in use; kept in record 1.
	 */
	private int nextId = 1;
	
	/**
	 * Compare two records, holding their header.
	 */
	protected javax.microedition.rms.RecordComparator comparator = null;
	
	/**
	 * Opens record store for storing records.
	 * @param dbName Database name.
	 */
	public final void open(String dbName) throws javax.microedition.rms.RecordStoreException {
		if (store == null) {
			System.out.println("Database is null type");
		}
		store = javax.microedition.rms.RecordStore.openRecordStore(dbName,true);
		recordIds = new Vector();
		try {
			// An empty store has no counter record yet, so nothing is read and nextId stays 1.
			if (store.getNumRecords()==0) {
				return;
			}
			try {
				nextId = Integer.valueOf(new String(store.getRecord(1))).intValue();
				// Probing starts at 1, so record 1 itself is listed too; deleted ids throw and are
				// skipped. Example: counter 4 with record 3 deleted gives ids 1, 2 and 4.
				for (int i=1;i<=nextId;i++) {
					try {
						store.getRecord(i);
						recordIds.addElement(new Integer(i));
					} catch (javax.microedition.rms.RecordStoreException RSE) {
					}
				}
			} catch (javax.microedition.rms.InvalidRecordIDException IRIDE) {
				throw new javax.microedition.rms.RecordStoreException(IRIDE.getMessage());
			}
		} catch (javax.microedition.rms.RecordStoreNotOpenException RSNOE) {
			throw new javax.microedition.rms.RecordStoreException(RSNOE.getMessage());
		}
	}
	
	/**
	 * Closes record store.
	 */
	public final void close() throws javax.microedition.rms.RecordStoreException {
		// A store with no records is deleted by name after it is closed, so no empty store is left
		// on the device.
		if (store.getNumRecords()==0) {
			String name = store.getName();
			store.closeRecordStore();
			javax.microedition.rms.RecordStore.deleteRecordStore(name);
			return;
		}
		store.closeRecordStore();
	}
	
	
	/**
	 * Append new record to database.
	 */
	public final synchronized void append(String record) throws javax.microedition.rms.RecordStoreException {
		if (store.getNumRecords()!=0) {
			// The new record's id is taken as nextId+1, and then record 1 is rewritten with the
			// new counter.
			store.addRecord(record.getBytes(), 0, record.getBytes().length);
			recordIds.addElement(new Integer(++nextId));
			store.setRecord(1, String.valueOf(nextId).getBytes(), 0, String.valueOf(nextId).length());
		} else {
			// First append on an empty store: nextId goes from 1 to 2, the counter record is
			// written first so it gets id 1, and the data gets id 2; only 2 is added to recordIds.
			recordIds.addElement(new Integer(++nextId));
			store.addRecord(String.valueOf(nextId).getBytes(), 0, String.valueOf(nextId).length());
			try {
				store.addRecord(record.getBytes(), 0, record.getBytes().length);
			} catch (javax.microedition.rms.RecordStoreException RSE) {
				// If the data record fails, id 2 is removed, the counter is reset to 1 and the
				// error is rethrown, leaving just the counter record.
				recordIds.removeElement(new Integer(nextId--));
				store.setRecord(1, String.valueOf(nextId).getBytes(), 0, String.valueOf(nextId).length());
				throw RSE;
			}
		}
	}
	
	/**
	 * Replace first matching record with provided record. Comparing performs
	 * with specified comparator object.
	 */
	public final synchronized void replace(String record,byte[] data) throws javax.microedition.rms.RecordStoreException {
		replaceMatching(record,data, 2);
		return;
	}
	
	private synchronized Object replaceMatching(String findMe,byte[] data,int stopAfterFirstMatch) throws javax.microedition.rms.RecordStoreException {
		// An empty id list throws, while a non-empty list with no match returns without changing
		// anything.
		if (recordIds.size()==0) {
			throw new javax.microedition.rms.RecordStoreException();
		}
		// Ids are tried in recordIds order, and the comparator gets each stored record with
		// findMe's bytes; the first one that returns 0 is overwritten.
		Enumeration recordsEnumeration = recordIds.elements();
		int recordId = 0;
		while (recordsEnumeration.hasMoreElements()) {
			recordId = ((Integer)recordsEnumeration.nextElement()).intValue();
			try {
				if (
					comparator.compare(store.getRecord(recordId),findMe.getBytes())==0
					) {
					store.setRecord(recordId, data, 0, data.length);
					return null;
				}
			} catch (javax.microedition.rms.InvalidRecordIDException IRIDE) {
				throw new javax.microedition.rms.RecordStoreException(IRIDE.getMessage());
			}
		}
		return null;
	}
}
