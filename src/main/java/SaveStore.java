import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The persistent settings: the record store of the given name, created where it is missing.
 */
public final class SaveStore {

	private RecordStore store;

	public SaveStore(String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException e) {
			System.out.println("RecordStore() error:" + e);
		}
	}

	/**
	 * Returns the bytes of record id, or null where there is none yet.
	 */
	public byte[] readRecord(int id) {
		try {
			return store.getRecord(id);
		} catch (InvalidRecordIDException e) {
			return null;
		} catch (RecordStoreException e) {
			System.out.println("RecordStore() error:" + e);
			return null;
		}
	}

	/**
	 * Stores data as record id, adding the record where it is missing.
	 */
	public void writeRecord(int id, byte[] data) {
		try {
			try {
				store.setRecord(id, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException e) {
			System.out.println("RecordStore() error:" + e);
		}
	}
}
