/*
 * Holds the program's data by id, parsed from the /data.txt resource one group at a time.
 * loadGroup reads the whole file but keeps only the entries between a 'group n' line and the next
 * group line. Entries become tables of ints, images of four ints, or byte blobs. preload queues
 * groups for loadNext to parse one per call. The class also reads, writes and deletes the
 * single-record stores named by setStoreNames.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// tables, images and blobs of data.txt, loaded by group, and the record stores
public final class Data {
	private static final int IDS = 512;

	private static int[][] tables = new int[IDS][];
	/**
	 * Ints per row of each table.
	 */
	private static int[] widths = new int[IDS];
	// image: frame width, frame height, frames, colour; there once its group is loaded
	private static int[][] images = new int[IDS][];
	private static byte[][] blobs = new byte[IDS][];

	private static boolean[] loaded = new boolean[IDS];
	private static int[] queue = new int[IDS];
	private static int queued;

	private static String[] storeNames;

	/**
	 * Tables are row-major: width 7, row 2, column 6 is index 20.
	 */
	public static int getValue(int id, int row, int col) {
		return tables[id][row * widths[id] + col];
	}

	public static void setValue(int id, int row, int col, int v) {
		tables[id][row * widths[id] + col] = v;
	}

	public static int getField(int id, int k) {
		return getValue(id, 0, k);
	}

	public static int[] getTable(int id) {
		return tables[id];
	}

	public static int heightOf(int id) {
		if (tables[id] != null) {
			return tables[id].length / widths[id];
		}
		return imageHeight(id);
	}

	public static int widthOf(int id) {
		if (tables[id] != null) {
			return widths[id];
		}
		return imageWidth(id);
	}

	public static int imageWidth(int id) {
		// The mask drops the frame bits that imageId adds: imageId(5, 2) is 2053 and reads image
		// 5.
		return images[id & 0x3ff] == null ? 0 : images[id & 0x3ff][0];
	}

	public static int imageHeight(int id) {
		return images[id & 0x3ff] == null ? 0 : images[id & 0x3ff][1];
	}

	// the image's frames and colour, null while its group is not loaded
	static int[] image(int id) {
		return images[id & 0x3ff];
	}

	public static int imageId(int image, int frame) {
		return image | frame << 10;
	}

	public static byte[] loadData(int id) {
		return blobs[id];
	}

	public static void preload(int group) {
		// A group that is already queued or already loaded is not added again.
		for (int i = 0; i < queued; i++) {
			if (queue[i] == group) {
				return;
			}
		}
		if (!loaded[group]) {
			queue[queued++] = group;
		}
	}

	// loads the next preloaded group; false when none is left
	static boolean loadNext() {
		if (queued == 0) {
			return false;
		}
		int group = queue[0];
		// The queue is first in, first out; the rest moves down one place.
		System.arraycopy(queue, 1, queue, 0, --queued);
		loadGroup(group);
		return true;
	}

	static boolean preloadDone() {
		return queued == 0;
	}

	public static boolean isGroupLoaded(int group) {
		return loaded[group];
	}

	// reads the entries of one group of data.txt
	public static void loadGroup(int group) {
		String[] lines = readLines("/data.txt");
		int current = -1;
		int kind = 0;
		int id = 0;
		int width = 0;
		int count = 0;
		int[] values = new int[256];
		for (int i = 0; i <= lines.length; i++) {
			// a last group ends the last entry
			String line = i < lines.length ? lines[i] : "group -1";
			if (line.indexOf('#') >= 0) {
				line = line.substring(0, line.indexOf('#'));
			}
			if ((line = line.trim()).length() == 0) {
				continue;
			}
			int space = line.indexOf(' ');
			// A keyword starts with a letter from 'a' up; digits and '-' sort below it, so lines
			// starting with them are data. A keyword must be followed by a space.
			String word = line.charAt(0) >= 'a' ? line.substring(0, space) : null;
			if (word != null) {
				// the entry before ends here
				if (current == group) {
					store(kind, id, values, count, width);
				}
				// Half the length plus two slots covers every number the line can hold.
				int[] args = parse(line.substring(space), new int[line.length() / 2 + 2]);
				kind = word.charAt(0);
				count = 0;
				// A group line only switches the current group; args[1] is its number.
				if (kind == 'g') {
					current = args[1];
					kind = 0;
					continue;
				}
				id = args[1];
				width = args[2];
				line = line.substring(space).trim();
				// A table keeps only id and width from its header and takes its rows from later
				// lines. Other kinds keep the numbers after the id as data, so 'i id w h frames
				// colour' stores w, h, frames and colour.
				line = kind == 't' || line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' '));
			}
			if (current != group || line.length() == 0) {
				continue;
			}
			int colon = line.indexOf(':');
			if (colon >= 0) {
				// a named row: rows skipped stay zeros
				int from = count;
				// A prefix 'k:' jumps to row k: with width 4, '3:' sets count to 12 and zeroes the
				// slots from the old count up to 12.
				count = Integer.parseInt(line.substring(0, colon).trim()) * width;
				for (int k = from; k < count && k < values.length; k++) {
					values[k] = 0;
				}
				line = line.substring(colon + 1);
			}
			int[] row = parse(line, new int[line.length() / 2 + 2]);
			// Table rows are cut or padded with zeros to width; other lines keep all their
			// numbers.
			int n = kind == 't' ? width : row[0];
			if (values.length < count + n) {
				// The buffer grows to twice what is needed, so long entries grow it rarely.
				int[] grown = new int[(count + n) * 2];
				System.arraycopy(values, 0, grown, 0, values.length);
				values = grown;
			}
			for (int k = 0; k < n; k++) {
				values[count + k] = k < row[0] ? row[k + 1] : 0;
			}
			count += n;
		}
		// A group with no entries still counts as loaded.
		loaded[group] = true;
	}

	private static void store(int kind, int id, int[] values, int count, int width) {
		if (kind == 'i') {
			images[id] = new int[] { values[0], values[1], values[2], values[3] };
		} else if (kind == 'b') {
			byte[] blob = new byte[count];
			for (int i = 0; i < count; i++) {
				blob[i] = (byte) values[i];
			}
			blobs[id] = blob;
		} else if (kind != 0) {
			tables[id] = new int[count];
			System.arraycopy(values, 0, tables[id], 0, count);
			// An 'r' entry is one row as wide as all its values.
			widths[id] = kind == 'r' ? count : width;
		}
	}

	// the numbers of a line after dst[0], their count
	private static int[] parse(String line, int[] dst) {
		int n = 0;
		int pos = 0;
		int length = line.length();
		while (pos < length) {
			while (pos < length && line.charAt(pos) <= ' ') {
				pos++;
			}
			int start = pos;
			while (pos < length && line.charAt(pos) > ' ') {
				pos++;
			}
			if (pos > start) {
				String s = line.substring(start, pos);
				boolean negative = s.charAt(0) == '-';
				if (negative) {
					s = s.substring(1);
				}
				// '-0x10 7' gives dst[0] = 2, dst[1] = -16 and dst[2] = 7; hex goes through Long,
				// so 0xFFFFFFFF fits and becomes -1.
				int v = s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
				dst[++n] = negative ? -v : v;
			}
		}
		dst[0] = n;
		return dst;
	}

	// the lines of a text resource
	static String[] readLines(String name) {
		Vector lines = new Vector();
		try {
			InputStream in = Data.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			int pos = 0;
			while (pos < text.length()) {
				int end = text.indexOf('\n', pos);
				// A last line without a newline is kept; a '\r' before a newline stays in the
				// line, and loadGroup trims it off.
				end = end < 0 ? text.length() : end;
				lines.addElement(text.substring(pos, end));
				pos = end + 1;
			}
		} catch (Exception ignore) {
		}
		// A missing resource or a failing read gives an empty array.
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String[] getStoreNames() {
		return storeNames;
	}

	public static void setStoreNames(String[] names) {
		storeNames = names;
	}

	public static boolean canSave() {
		return storeNames != null;
	}

	// the record of store slot, null where there is none
	public static DataInputStream openStore(int slot) {
		try {
			// false: a missing store throws and yields null instead of being created.
			RecordStore store = RecordStore.openRecordStore(storeNames[slot], false);
			// Only record 1 is read.
			byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return record == null ? null : new DataInputStream(new ByteArrayInputStream(record));
		} catch (Exception e) {
			return null;
		}
	}

	public static void deleteStore(int slot) {
		try {
			RecordStore.deleteRecordStore(storeNames[slot]);
		} catch (Exception ignore) {
		}
	}

	public static void readInts(DataInputStream dis, int[] dst) throws IOException {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = dis.readInt();
		}
	}

	public static void skip(DataInputStream dis, int n) throws IOException {
		dis.skipBytes(n);
	}

	public static void close(DataInputStream dis) {
		try {
			dis.close();
		} catch (Exception ignore) {
		}
	}

	public static void close(DataOutputStream dos) {
		try {
			dos.close();
		} catch (Exception ignore) {
		}
	}
}
