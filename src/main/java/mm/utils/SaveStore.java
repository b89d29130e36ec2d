package mm.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's saved data in one record store. Records 1 to 3 hold one byte each (1 the level
 * reached, 99 for none; 2 music and 3 sound, 1 for on), record 4 the top five as name and score.
 */
public class SaveStore {

	private static final int TABLE = 4;

	private RecordStore store;
	private String[] names = new String[5];
	private int[] scores = new int[5];

	public SaveStore() {
		try {
			// The true argument creates the store when it does not yet exist.
			store = RecordStore.openRecordStore("save", true);
			// A new store gets its four records in this order, so they take the ids 1 to 4 that
			// readByte, writeByte and TABLE rely on.
			if (store.getNumRecords() == 0) {
				store.addRecord(new byte[] {99}, 0, 1);
				store.addRecord(new byte[] {1}, 0, 1);
				store.addRecord(new byte[] {1}, 0, 1);
				// A fresh table holds empty names and scores of 0.
				for (int rank = 0; rank < 5; rank++) {
					names[rank] = "";
				}
				byte[] table = tableBytes();
				store.addRecord(table, 0, table.length);
			}
			// The table is read back from the record even just after creating it, so names and
			// scores always match what is stored.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(TABLE)));
			for (int rank = 0; rank < 5; rank++) {
				names[rank] = in.readUTF();
				scores[rank] = in.readInt();
			}
		} catch (Exception e) {
			System.out.println("can't open store " + e.toString());
		}
	}

	private byte[] tableBytes() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int rank = 0; rank < 5; rank++) {
			out.writeUTF(names[rank]);
			out.writeInt(scores[rank]);
		}
		return bytes.toByteArray();
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public byte readByte(byte id) {
		try {
			// Any failure, such as a missing record, reads as 0, so readFlag gives false.
			return store.getRecord(id)[0];
		} catch (Exception e) {
			return 0;
		}
	}

	public void writeByte(byte id, byte value) {
		try {
			store.setRecord(id, new byte[] {value}, 0, 1);
		} catch (Exception e) {
			System.out.println("can't save " + e.toString());
		}
	}

	public boolean readFlag(byte id) {
		return readByte(id) != 0;
	}

	public void writeFlag(byte id, boolean flag) {
		writeByte(id, (byte) (flag ? 1 : 0));
	}

	// The place 0..4 that a score takes in the top five, or -1
	public int getRank(int score) {
		for (int rank = 0; rank < 5; rank++) {
			// The score must be strictly greater, so a tie ranks below the older entry, and a
			// score of 0 never enters a fresh table.
			if (score > scores[rank]) {
				return rank;
			}
		}
		return -1;
	}

	// Stores a score at its place; the lower entries move down one
	public void addScore(String name, int score) {
		int place = getRank(score);
		if (place == -1) {
			return;
		}
		// This runs from the bottom up, so each entry is copied before it is overwritten; the
		// fifth entry drops off.
		for (int rank = 4; rank > place; rank--) {
			names[rank] = names[rank - 1];
			scores[rank] = scores[rank - 1];
		}
		names[place] = name;
		scores[place] = score;
		// The whole table is rewritten as one record each time.
		try {
			byte[] table = tableBytes();
			store.setRecord(TABLE, table, 0, table.length);
		} catch (Exception e) {
			System.out.println("can't save " + e.toString());
		}
	}

	public String getName(int rank) {
		return names[rank];
	}

	public String getScore(int rank) {
		return String.valueOf(scores[rank]);
	}
}
