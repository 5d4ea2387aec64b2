/*
 * Persists settings in one record store: record 1 holds a level byte and a sound flag, and record
 * 2 holds the highest level byte. Each public method opens the store, reads or writes one record
 * through data streams over byte arrays, and closes the store again. initRecords must run first on
 * an empty store so the two records get ids 1 and 2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class RecordManager {
	private ByteArrayInputStream inputStream;
	private ByteArrayOutputStream outputStream;

	private DataInputStream dataInput;
	private DataOutputStream dataOutput;

	/**
	 * Reassigned by every public method, and closeStore closes whichever store was opened last.
	 */
	private RecordStore recordStore;
	private String storeName = "peachLove";

	public byte getMaxLevel() {
		recordStore = openStore();
		// Stays 0 when the record is missing or unreadable.
		byte level = 0;

		try {
			openInput(recordStore.getRecord(2));
			level = dataInput.readByte();
			inputStream.close();
			dataInput.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("getMaxLevel error!!");
			closeStore();
		}

		return level;
	}

	public void initRecords() {
		recordStore = openStore();

		try {
			// A next record id of 1 means the store has no records yet. initOption runs before
			// initMaxLevel so the option record takes id 1 and the level record takes id 2; each
			// helper opens and closes the store itself.
			if (recordStore.getNextRecordID() == 1) {
				initOption();
				initMaxLevel();
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("getRms error!!");
		}
	}

	public boolean getSoundOpen() {
		recordStore = openStore();
		boolean isSoundOpen = false;

		try {
			openInput(recordStore.getRecord(1));

			// Skips the level byte that encodeOption writes first.
			dataInput.readByte();

			isSoundOpen = dataInput.readBoolean();

			inputStream.close();
			dataInput.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("getSoundOpen error!!");
			closeStore();
		}

		return isSoundOpen;
	}

	public void initMaxLevel() {
		recordStore = openStore();
		byte[] row = encodeMaxLevel((byte) 0);

		try {
			// Adds the record only while id 2 is still free; in an empty store it would take id 1
			// instead.
			if (recordStore.getNextRecordID() <= 2) {
				recordStore.addRecord(row, 0, row.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("initMaxLevel error!!");
		}
	}

	public void initOption() {
		recordStore = openStore();

		byte[] row = encodeOption((byte) 1, true);

		try {
			if (recordStore.getNextRecordID() == 1) {
				recordStore.addRecord(row, 0, row.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("initOption error!!");
		}
	}

	public RecordStore openStore() {
		try {
			return RecordStore.openRecordStore(storeName, true);
		} catch (Exception e) {
			System.out.println("RecordStore open error!!");
			return null;
		}
	}

	/**
	 * Closes the store after a failed read. A store that is not open any more is left as it is.
	 */
	private void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void openInput(byte[] data) {
		inputStream = new ByteArrayInputStream(data);
		dataInput = new DataInputStream(inputStream);
	}

	public void saveMaxLevel(byte level) {
		recordStore = openStore();
		byte[] row = encodeMaxLevel(level);

		try {
			// Overwrites record 2 only when it exists, that is when the next id is 3 or more;
			// otherwise nothing is saved.
			if (recordStore.getNextRecordID() >= 3) {
				recordStore.setRecord(2, row, 0, row.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("saveMaxLevel error!!");
		}
	}

	public void saveOption(byte level, boolean isSoundOpen) {
		recordStore = openStore();
		byte[] row = encodeOption(level, isSoundOpen);

		try {
			// Overwrites record 1 only when it exists; in an empty store nothing is saved.
			if (recordStore.getNextRecordID() >= 2) {
				recordStore.setRecord(1, row, 0, row.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("saveOption error!!");
		}
	}

	private byte[] encodeMaxLevel(byte level) {
		openOutput();

		byte[] data = null;

		try {
			dataOutput.writeByte(level);

			data = outputStream.toByteArray();
			outputStream.close();
			dataOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("writeMaxLevel error!!");
		}

		return data;
	}

	private byte[] encodeOption(byte level, boolean isSoundOpen) {
		openOutput();

		byte[] data = null;

		try {
			// Writes two bytes, the level and then 1 or 0 for the flag, so (1, true) encodes as
			// {1, 1}.
			dataOutput.writeByte(level);

			dataOutput.writeBoolean(isSoundOpen);

			data = outputStream.toByteArray();
			outputStream.close();
			dataOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("writeOption error!!");
		}

		return data;
	}

	private void openOutput() {
		outputStream = new ByteArrayOutputStream();
		dataOutput = new DataOutputStream(outputStream);
	}
}
