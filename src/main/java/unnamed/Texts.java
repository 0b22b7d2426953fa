/*
 * Holds the game's texts in fixed tables by id, loaded from tab-separated lines of texts.txt. get
 * follows a redirect to another id, then substitutes the first '%' with the stored param. The font
 * helpers read style rows of table 132 to size text. The formatters build the time, speed, percent
 * and ratio strings the dialogs show.
 */
package unnamed;

import javax.microedition.lcdui.Font;

// the texts of texts.txt by id; '%' is where a param goes
public final class Texts {
	private static final int COUNT = 400;

	private static String[] texts = new String[COUNT];
	private static String[] params = new String[COUNT];
	// id + 1 of the text shown instead, 0 for none
	private static int[] refs = new int[COUNT];

	static void load() {
		String[] lines = Data.readLines("/texts.txt");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int tab = line.indexOf('\t');
			// Comment lines starting with '#' are skipped, and so are lines with no tab or with
			// the tab first, which have no id.
			if (tab > 0 && line.charAt(0) != '#') {
				StringBuffer text = new StringBuffer(line.substring(tab + 1));
				// Scans backwards, so deleting the 'n' of a "\n" pair never shifts a character
				// that is still to be checked.
				for (int k = text.length() - 2; k >= 0; k--) {
					if (text.charAt(k) == '\\' && text.charAt(k + 1) == 'n') {
						text.deleteCharAt(k + 1);
						text.setCharAt(k, '\n');
					}
				}
				set(Integer.parseInt(line.substring(0, tab)), text.toString());
			}
		}
	}

	public static String get(int id) {
		if (id < 0) {
			return "";
		}
		// A redirect can point at another redirect; get follows the chain until it reaches a text.
		if (refs[id] != 0) {
			return get(refs[id] - 1);
		}
		String text = texts[id] == null ? "" : texts[id];
		int mark = text.indexOf('%');
		if (mark >= 0 && params[id] != null) {
			// Only the first '%' is replaced; a text without one ignores its param.
			text = text.substring(0, mark) + params[id] + text.substring(mark + 1);
		}
		return text;
	}

	public static void set(int id, String text) {
		if (id >= 0) {
			texts[id] = text;
			// Setting a text clears any redirect, so the new text is what get returns.
			refs[id] = 0;
		}
	}

	public static void setParam(int id, String param) {
		if (id >= 0) {
			params[id] = param;
		}
	}

	public static void setRef(int id, int other) {
		if (id >= 0) {
			// The target is stored as id + 1 so that 0 keeps meaning no redirect; a negative
			// target clears the redirect and blanks the text.
			refs[id] = other < 0 ? 0 : other + 1;
			if (other < 0) {
				texts[id] = "";
			}
		}
	}

	static Font font(int style) {
		// In a row of table 132, column 0 gives the size (0 small, 1 medium, anything else large)
		// and column 1 the Font style bits.
		int size = Data.getValue(132, style, 0);
		return Font.getFont(Font.FACE_SYSTEM, Data.getValue(132, style, 1), size == 0 ? Font.SIZE_SMALL : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
	}

	public static int spacing(int style) {
		return font(style).getHeight();
	}

	public static int textWidth(int id, int style) {
		return font(style).stringWidth(get(id));
	}

	public static String formatTime(int ms) {
		// 7600 ms gives hundredths 760 % 100 = 60, seconds 7 and minutes 0, so the result is
		// "0:07.60".
		int hundredths = ms / 10 % 100;
		int seconds = ms / 1000 % 60;
		return ms / 60000 + ":" + (seconds < 10 ? "0" : "") + seconds + "." + (hundredths < 10 ? "0" : "") + hundredths;
	}

	public static String formatSpeed(int v) {
		return v + " km/h";
	}

	public static String formatPercent(int v) {
		return v + "%";
	}

	public static String format(int a, int b) {
		return a + "/" + b;
	}
}
