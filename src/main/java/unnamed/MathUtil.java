/*
 * Integer helpers: clamping, a random value in a closed range, and a floor square root built bit
 * by bit, so sqrt(10) is 3.
 */
package unnamed;

import java.util.Random;

public final class MathUtil {
	private static Random random = new Random();

	public static int clamp(int v, int min, int max) {
		return v < min ? min : v > max ? max : v;
	}

	// min and max included
	public static int random(int min, int max) {
		// Masking the sign bit keeps the remainder non-negative.
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	public static void seed(int seed) {
		random = new Random(seed);
	}

	public static int sqrt(int v) {
		int r = 0;
		for (int bit = 1 << 15; bit > 0; bit >>= 1) {
			if ((r + bit) * (r + bit) <= v) {
				r += bit;
			}
		}
		return r;
	}
}
