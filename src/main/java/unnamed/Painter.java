/*
 * Draws through a MIDP Graphics that is set before each paint. save and restore, like begin and
 * end, must pair, up to 16 levels deep. Each level holds translation, clip and colour in seven
 * ints.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// wraps the MIDP Graphics with a stack of clip, translation and colour
public final class Painter {
	public Graphics g;
	private int[] stack = new int[7 * 16];
	private int depth;

	public void begin() {
		save();
	}

	public void end() {
		restore();
	}

	public void save() {
		int[] s = stack;
		int i = depth++ * 7;
		s[i] = g.getTranslateX();
		s[i + 1] = g.getTranslateY();
		s[i + 2] = g.getClipX();
		s[i + 3] = g.getClipY();
		s[i + 4] = g.getClipWidth();
		s[i + 5] = g.getClipHeight();
		s[i + 6] = g.getColor();
	}

	public void restore() {
		int[] s = stack;
		int i = --depth * 7;
		// Graphics.translate adds to the current origin, so the difference is passed to get back
		// to the saved one.
		g.translate(s[i] - g.getTranslateX(), s[i + 1] - g.getTranslateY());
		g.setClip(s[i + 2], s[i + 3], s[i + 4], s[i + 5]);
		g.setColor(s[i + 6]);
	}

	public void translate(int x, int y) {
		g.translate(x, y);
	}

	public void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	// intersects the clip; false when nothing is left
	public boolean clipRect(int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
		return g.getClipWidth() > 0 && g.getClipHeight() > 0;
	}

	public int setColor(int color) {
		int old = g.getColor();
		g.setColor(color);
		return old;
	}

	public void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawImage(int id, int x, int y) {
		// The id carries the frame above bit 10, as Data.imageId packs it.
		drawFrame(id & 0x3ff, x, y, id >> 10);
	}

	// images are placeholders: a frame is a rectangle of the image's colour, lighter with the frame
	public void drawFrame(int id, int x, int y, int frame) {
		int[] image = Data.image(id);
		if (image != null) {
			int color = image[3];
			int light = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				// Each channel gains 64 per frame, capped at 255: colour 0x102030 at frame 1
				// becomes 0x506070.
				light |= Math.min(255, (color >> shift & 255) + frame * 64) << shift;
			}
			int old = setColor(light);
			g.fillRect(x, y, image[0], image[1]);
			g.setColor(old);
		}
	}

	public void drawCentered(int id, int x, int y, int frame, int anchor) {
		int w = Data.imageWidth(id);
		int h = Data.imageHeight(id);
		// Anchor bits are those of Graphics; HCENTER wins over RIGHT and VCENTER over BOTTOM, and
		// without them the point is the top left.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		drawFrame(id, x, y, frame);
	}
}
