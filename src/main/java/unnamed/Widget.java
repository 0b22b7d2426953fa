/*
 * Holds one node of a dialog tree: its own text or image, its look, and a growable list of
 * children. inflate builds a whole tree from table rows, and loadTemplate fills each node's look
 * from a template row. Layout runs in two passes: measure sizes each node bottom-up from its
 * content and visible children, then place sets bounds and content positions top-down. Layout 2
 * lines children up in a row; any other value stacks them in a column with a gap between items.
 * paint draws in the bounds place left, so a layout must come first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// one node of a dialog: its own text or image first, then its children in a column or a row
public class Widget {
	private Widget parent;
	/**
	 * Starts with room for 4 and doubles when full; only the first count slots are children.
	 */
	private Widget[] children = new Widget[4];
	private int count;

	/**
	 * The tree row the node came from in inflate; -1 for a node built only from a template.
	 */
	private int id = -1;
	private int template = -1;
	private int type;
	private int layout;
	private int align;
	private int valign;
	private int style;
	private int color;
	private boolean filled;
	private int textId = -1;
	private int image = -1;
	private boolean selectable;
	private int padding;
	private int marginX;
	private int marginY;
	private int width;
	private int height;
	private int action;
	private int secondaryAction;
	private int condition;
	private int displayMode;

	/**
	 * Set by place; measuredWidth and measuredHeight come from measure, and the content fields
	 * from measureContent and place.
	 */
	private Rect bounds = new Rect();
	private int measuredWidth;
	private int measuredHeight;
	private int contentWidth;
	private int contentHeight;
	private int contentX;
	private int contentY;

	public void loadTemplate(int templates, int t) {
		id = -1;
		template = t;
		type = Data.getValue(templates, t, 0);
		layout = Data.getValue(templates, t, 1);
		align = Data.getValue(templates, t, 2);
		valign = Data.getValue(templates, t, 3);
		style = Data.getValue(templates, t, 4);
		color = Data.getValue(templates, t, 5);
		filled = Data.getValue(templates, t, 6) != 0;
		textId = Data.getValue(templates, t, 7);
		image = Data.getValue(templates, t, 8);
		selectable = Data.getValue(templates, t, 9) != 0;
		padding = Data.getValue(templates, t, 10);
		setMargin(Data.getValue(templates, t, 11), Data.getValue(templates, t, 12));
		// Width comes from column 18 and height from column 17.
		setSize(Data.getValue(templates, t, 18), Data.getValue(templates, t, 17));
	}

	// builds tree number tree of the trees table into this widget
	public void inflate(int templates, int trees, int tree) {
		// A row's parent must come earlier in the table, since nodes[up] is filled only when the
		// loop has already passed that row.
		int rows = Data.heightOf(trees);
		Widget[] nodes = new Widget[rows];
		for (int row = 0; row < rows; row++) {
			if (Data.getValue(trees, row, 0) == tree) {
				int up = Data.getValue(trees, row, 1);
				// A row with a negative parent loads into this widget itself, so the tree's root
				// replaces this widget's own settings.
				Widget w = up < 0 ? this : new Widget();
				w.loadTemplate(templates, Data.getValue(trees, row, 2));
				w.id = row;
				w.action = Data.getValue(trees, row, 3);
				// The tree row's action, text and condition override the ones the template gave.
				w.textId = Data.getValue(trees, row, 4);
				w.condition = Data.getValue(trees, row, 5);
				nodes[row] = w;
				if (up >= 0) {
					nodes[up].add(w);
				}
			}
		}
	}

	public void add(Widget w) {
		if (count == children.length) {
			// Going from 4 to 8 slots on the fifth add, then 16, and so on.
			Widget[] grown = new Widget[count * 2];
			System.arraycopy(children, 0, grown, 0, count);
			children = grown;
		}
		children[count++] = w;
		w.parent = this;
	}

	public void remove(Widget w) {
		int i = w.getIndex();
		// Moves the later children one slot left over w; removing b from a, b, c leaves a, c with
		// count 2.
		System.arraycopy(children, i + 1, children, i, --count - i);
		w.parent = null;
	}

	public void replace(int index, Widget w) {
		// Count and the old child's parent link stay as they are.
		children[index] = w;
		w.parent = this;
	}

	public Widget getChild(int i) {
		return children[i];
	}

	public Widget childAt(int i) {
		return getChild(i);
	}

	public Widget getCell(int i) {
		// Unlike getChild, an index at or past count gives null rather than a stale slot.
		return i < count ? children[i] : null;
	}

	public int childCount() {
		return count;
	}

	public int getIndex() {
		// Needs a parent; the search goes through the parent's children.
		for (int i = 0; i < parent.count; i++) {
			if (parent.children[i] == this) {
				return i;
			}
		}
		return -1;
	}

	public Widget find(int t) {
		// The first template-t descendant in pre-order; this widget itself is never checked.
		return findRelative(t, 1);
	}

	public Widget findDeep(int t) {
		return findRelative(t, 1);
	}

	// the first (direction 1) or last (-1) descendant of template t
	public Widget findRelative(int t, int direction) {
		for (int k = 0; k < count; k++) {
			// Forward, a child is tested before its subtree (pre-order). Backward, the children
			// run last to first and a child's subtree is tested before the child, which yields the
			// last match in pre-order.
			Widget child = children[direction > 0 ? k : count - 1 - k];
			Widget found = direction > 0 && child.template == t ? child : child.findRelative(t, direction);
			if (found == null && direction < 0 && child.template == t) {
				found = child;
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// the descendants of template t into array from start on; returns the new count
	public int collect(int t, Widget[] array, int start) {
		// Pre-order, excluding this widget, and it stops once the array is full.
		for (int k = 0; k < count && start < array.length; k++) {
			if (children[k].template == t) {
				array[start++] = children[k];
			}
			start = children[k].collect(t, array, start);
		}
		return start;
	}

	public Widget findById(int id) {
		// Unlike find, this widget itself can match.
		if (this.id == id) {
			return this;
		}
		for (int k = 0; k < count; k++) {
			Widget found = children[k].findById(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void setText(int id) {
		textId = id;
	}

	public void setTextId(int id) {
		textId = id;
	}

	public int getTextId() {
		return textId;
	}

	public void setImage(int id) {
		image = id;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public int getStyle() {
		return style;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setFilled(boolean filled) {
		this.filled = filled;
	}

	public void setAlign(int align) {
		this.align = align;
	}

	public void setValign(int valign) {
		this.valign = valign;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setMargin(int x, int y) {
		marginX = x;
		marginY = y;
	}

	// 0 keeps the measured size
	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public void resetSize() {
		setSize(0, 0);
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	boolean isSelectable() {
		return selectable;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getAction() {
		return action;
	}

	public void setSecondaryAction(int action) {
		secondaryAction = action;
	}

	int getSecondaryAction() {
		return secondaryAction;
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public int getType() {
		return type;
	}

	public int getTemplate() {
		return template;
	}

	public int getId() {
		return id;
	}

	public boolean isEnabled() {
		// Condition 0 means always enabled; any other value is checked by the running screen.
		return condition == 0 || ((BaseScreen) BaseApp.instance).checkCondition(condition);
	}

	// a node whose condition fails takes no room, unless it is selectable
	private boolean hidden() {
		return !selectable && !isEnabled();
	}

	public Rect getBounds() {
		return bounds;
	}

	public void layout(Rect area, BaseScreen screen) {
		measure(area.getWidth(), screen);
		// A fixed width wins; otherwise the root takes at least the whole area width.
		int w = width > 0 ? width : Math.max(measuredWidth, area.getWidth());
		// a root wider than its area overhangs both sides equally
		place(area.left - Math.max(0, w - area.getWidth()) / 2, area.top, w, height > 0 ? height : Math.max(measuredHeight, area.getHeight()), screen);
	}

	private int gap(BaseScreen screen) {
		// The gap is lineSpacing * canvasHeight >> 14; lineSpacing 64 and canvasHeight 256 give
		// 16384 >> 14 = 1 pixel.
		return layout == 2 ? 0 : screen.lineSpacing * screen.canvasHeight >> 10 >> 4;
	}

	private void measure(int maxWidth, BaseScreen screen) {
		// The width left for content and children once padding on both sides is taken off.
		int inner = (width > 0 ? width : maxWidth) - 2 * padding;
		measureContent(inner);
		int w = contentWidth;
		int h = contentHeight;
		int gap = gap(screen);
		for (int k = 0; k < count; k++) {
			Widget c = children[k];
			if (c.hidden()) {
				continue;
			}
			// In a row, each child may use only what the content and earlier children left; inner
			// 200, 120 used and marginX 5 give 70.
			c.measure((layout == 2 ? inner - w : inner) - 2 * c.marginX, screen);
			int cw = c.measuredWidth + 2 * c.marginX;
			int ch = c.measuredHeight + 2 * c.marginY;
			if (layout == 2) {
				w += cw;
				h = Math.max(h, ch);
			} else {
				w = Math.max(w, cw);
				// No gap goes before the first item, so a column without content gets gaps only
				// between children.
				h += ch + (h > 0 ? gap : 0);
			}
		}
		// A fixed size overrides the measured one even when the contents need more.
		measuredWidth = width > 0 ? width : w + 2 * padding;
		measuredHeight = height > 0 ? height : h + 2 * padding;
	}

	// the size of the own text or image at the inner width, into contentWidth and contentHeight
	private void measureContent(int inner) {
		contentWidth = image >= 0 ? Data.imageWidth(image) : 0;
		contentHeight = image >= 0 ? Data.imageHeight(image) : 0;
		// With both text and image set, only the text is measured, matching paint, which then
		// draws only the text.
		if (textId >= 0) {
			Font font = font();
			String[] lines = wrap(inner);
			contentWidth = 0;
			for (int i = 0; i < lines.length; i++) {
				contentWidth = Math.max(contentWidth, font.stringWidth(lines[i]));
			}
			contentHeight = lines.length * font.getHeight();
		}
	}

	private static int offset(int anchor, int center, int end, int space) {
		// A centre bit takes half the free space and an end bit all of it; 40 free pixels with
		// HCENTER give 20.
		return (anchor & center) != 0 ? space / 2 : (anchor & end) != 0 ? space : 0;
	}

	private void place(int x, int y, int w, int h, BaseScreen screen) {
		bounds.set(x, y, w, h);
		int left = x + padding;
		int top = y + padding;
		int innerW = w - 2 * padding;
		int innerH = h - 2 * padding;
		// Remeasured at the inner width actually given, which may be wider than measure assumed,
		// so wrapping can change.
		measureContent(innerW);
		int cw = contentWidth;
		int ch = contentHeight;
		// In a column the content is aligned across and sits at the top; in a row it sits at the
		// left and is aligned vertically.
		contentX = left + (layout == 2 ? 0 : offset(align, Graphics.HCENTER, Graphics.RIGHT, innerW - cw));
		contentY = top + (layout == 2 ? offset(align | valign, Graphics.VCENTER, Graphics.BOTTOM, innerH - ch) : 0);
		// The cursor runs along the main axis, starting just past the content.
		int cursor = layout == 2 ? left + cw : top + ch;
		int gap = gap(screen);
		for (int k = 0; k < count; k++) {
			Widget c = children[k];
			if (c.hidden()) {
				// A hidden child gets a zero-size rect at the inner corner, and its own children
				// are not placed.
				c.bounds.set(left, top, 0, 0);
				continue;
			}
			int cwidth = c.measuredWidth;
			int cheight = c.measuredHeight;
			if (layout == 2) {
				// In a row, a child's vertical placement uses both its align and its valign bits,
				// within its margins.
				int cy = top + c.marginY + offset(c.align | c.valign, Graphics.VCENTER, Graphics.BOTTOM, innerH - cheight - 2 * c.marginY);
				c.place(cursor + c.marginX, cy, cwidth, cheight, screen);
				cursor += cwidth + 2 * c.marginX;
			} else {
				// The gap is skipped while the cursor is still at the top, that is before the
				// first item.
				cursor += cursor > top ? gap : 0;
				int cx = left + c.marginX + offset(c.align, Graphics.HCENTER, Graphics.RIGHT, innerW - cwidth - 2 * c.marginX);
				c.place(cx, cursor + c.marginY, cwidth, cheight, screen);
				cursor += cheight + 2 * c.marginY;
			}
		}
	}

	private Font font() {
		// Style row 3 serves disabled nodes and display mode 2; paint takes its colour from that
		// same row.
		return Texts.font(!isEnabled() || displayMode == 2 ? 3 : style);
	}

	// the text in lines that fit the width
	private String[] wrap(int maxWidth) {
		String text = Texts.get(textId);
		Font font = font();
		Vector lines = new Vector();
		int start = 0;
		// Empty text still gives one empty line, so a text node keeps one line of height; a text
		// ending in '\n' ends with an empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			int cut = end;
			// Backs off to the last space until the piece fits; a word wider than maxWidth stays
			// whole on its line, and a space right at start is never used.
			while (font.substringWidth(text, start, cut - start) > maxWidth && text.lastIndexOf(' ', cut - 1) > start) {
				cut = text.lastIndexOf(' ', cut - 1);
			}
			lines.addElement(text.substring(start, cut));
			// Skips the newline or the space at the cut, so neither starts the next line.
			start = cut + 1;
			if (cut == text.length()) {
				break;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public void paint(Painter p) {
		boolean enabled = isEnabled();
		// Hidden nodes draw nothing, and neither do their children.
		if (hidden()) {
			return;
		}
		Graphics g = p.g;
		int old = g.getColor();
		if (filled) {
			g.setColor(color);
			g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		}
		if (textId >= 0) {
			Font font = font();
			g.setFont(font);
			g.setColor(Data.getValue(132, !enabled || displayMode == 2 ? 3 : style, 2));
			String[] lines = wrap(bounds.getWidth() - 2 * padding);
			for (int i = 0; i < lines.length; i++) {
				int lineWidth = font.stringWidth(lines[i]);
				// In a column each line is aligned by its own width; in a row every line starts at
				// contentX.
				int x = layout == 2 ? contentX : bounds.left + padding + offset(align, Graphics.HCENTER, Graphics.RIGHT, bounds.getWidth() - 2 * padding - lineWidth);
				g.drawString(lines[i], x, contentY + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		} else if (image >= 0) {
			p.drawImage(image, contentX, contentY);
		}
		// The old colour is restored before the children paint, so a fill does not leak into them.
		g.setColor(old);
		for (int k = 0; k < count; k++) {
			children[k].paint(p);
		}
	}
}
