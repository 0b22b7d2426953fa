/*
 * An axis-aligned rectangle kept as its four edges; set takes a corner and a size, and width,
 * height and centre are derived from the edges.
 */
package unnamed;

public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public void set(int x, int y, int w, int h) {
		left = x;
		top = y;
		right = x + w;
		bottom = y + h;
	}

	public void copyFrom(Rect r) {
		set(r.left, r.top, r.getWidth(), r.getHeight());
	}

	public int getWidth() {
		return right - left;
	}

	public int getHeight() {
		return bottom - top;
	}

	public int getCenterX() {
		// Parses as (left + right) >> 1, since + binds tighter than >>; left 3 and right 8 give 5.
		return left + right >> 1;
	}

	public int getCenterY() {
		return top + bottom >> 1;
	}

	public void setCenter(int x, int y) {
		set(x - getWidth() / 2, y - getHeight() / 2, getWidth(), getHeight());
	}
}
