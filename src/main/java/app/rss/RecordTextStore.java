/*
 * write deletes the old record store and stores the text in chunks of up to chunkSize characters.
 * For each chunk it appends the chunk's starting offset as a string to RmsStore and then passes
 * that offset with the chunk bytes to replace. read opens the same store, walks the records
 * through RmsStore's filtered enumeration and puts each record in front of the text collected so
 * far. The result is therefore the records in reverse enumeration order.
 */
package app.rss;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordTextStore {

	private String storeName = null;
	/**
	 * write replaces this instance with a fresh one before reopening the store.
	 */
	private RmsStore store = new RmsStore();
	private int chunkSize = 1024;
	private int chunkCount = 0;


	public RecordTextStore(String storeName) {
		this.storeName = storeName;
	}


	public final void write(String text) {
		try {
			store = new RmsStore();
			try {
				store.close();
			} catch (Throwable ex) {}
			try {
				// drop the old contents before writing
				RecordStore.deleteRecordStore(storeName);
			} catch (Throwable ex) {
			}
			store.open(storeName);

			long filePointer = 0;
			chunkCount = 0;
			int currentChunkSize = chunkSize;
			long dataSize = text.length();
			// Example: 2500 chars give chunks at offsets 0, 1024 and 2048 with sizes 1024, 1024
			// and 452; empty text writes no records.
			while (dataSize > filePointer) {
				store.append(String.valueOf(filePointer));
				if (dataSize - filePointer > currentChunkSize) {
					currentChunkSize = chunkSize;
				} else {
					currentChunkSize = (int)(dataSize - filePointer);
				}
				// getBytes uses the platform's default encoding, while read turns the bytes back
				// with the same default.
				byte[] chunk = text.substring((int)filePointer, (int)filePointer + currentChunkSize).getBytes();
				store.replace(String.valueOf(filePointer), chunk);
				// The offset advances by the chunk's characters, whatever its byte length.
				filePointer += currentChunkSize;
				chunkCount++;
			}

			System.out.println("Data readed size: " + filePointer + " chars");
		} catch (RecordStoreNotFoundException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			try {
				store.close();
			} catch (Throwable ex) {}
		}
	}


	/**
	 * actualMaxLength is not read. A missing store returns an empty string, and an error during
	 * the enumeration returns the text collected so far.
	 */
	public final String read(int actualMaxLength) {
		String text = new String();
		try {
			store.open(storeName);
			try {
				RecordEnumeration e = store.records();
				String readerUTF;
				while (e.hasNextElement())  {
					readerUTF = new String(e.nextRecord());
					// Each record is placed in front of the text collected so far.
					text = readerUTF + text;
				}
			} catch (Exception ex) {
				System.out.println("Error Accessing Database: " + ex.getMessage());
			}
			store.close();
		} catch (RecordStoreNotFoundException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		return text;
	}
}
