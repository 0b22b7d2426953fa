/*
 * make(1, 3) is 3073: idOf gives 1 and argOf 3; high reads bits 10 to 19, and low reads bits 20
 * up.
 */
package unnamed;

// commands and conditions are ints: id | arg << 10
public final class Command {
	public static int make(int id, int arg) {
		return id | arg << 10;
	}

	public static int idOf(int c) {
		return c & 0x3ff;
	}

	public static int argOf(int c) {
		return c >> 10;
	}

	public static int high(int c) {
		return (c >> 10) & 0x3ff;
	}

	public static int low(int c) {
		return c >>> 20;
	}
}
