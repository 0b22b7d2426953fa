/*
 * Builds dialogs from rows of a table chosen by tableId. open runs the row's entry command,
 * inflates a Widget tree, fills it, focuses the first enabled selectable and lays the tree out in
 * contentRect, shifted up by scrollOffset. Each frame onUpdate loads one preloaded group, steps
 * the fade-in and turns consumed key bits into focus moves, slider steps and commands for
 * onCommand. Settings, a volume byte and then startValues, live in record store slot 0.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// dialogs built from data, focus, sliders, soft keys, timers, settings and sound
public abstract class BaseScreen extends BaseApp {
	/**
	 * The bit that BaseApp.keyBits gives for key code -8.
	 */
	private static final int BACK = 1048576;

	public int dialogId = -1;
	public int lastDialogId = -1;
	/**
	 * Parent dialog of each dialog id, -1 for none; dialog ids index this array, so they must stay
	 * below 64.
	 */
	public byte[] dialogParents = new byte[64];
	public Widget currentDialog;
	public int tableId;
	public Rect screenRect = new Rect();
	public Rect contentRect = new Rect();
	public int marginTop;
	public int marginSide;
	public int lineSpacing;
	public int scrollOffset;
	public int fadeLevel = 1024;
	public Sounds audio;
	public int defaultVolume = 1;
	public int[] startValues = new int[8];

	private int[] sliders = new int[64];
	/**
	 * Text id of the slider label when the dialog opened; the label shown is this plus the value.
	 */
	private int sliderText;
	private long[] timers = new long[4];
	private int inputMode = 2;
	private int music;
	private int debug;
	private Widget focused;

	public BaseScreen() {
		for (int i = 0; i < dialogParents.length; i++) {
			dialogParents[i] = -1;
		}
	}

	protected void initialize() {
		// Store names must be set before openStore reads slot 0.
		initSaveSlots();
		DataInputStream dis = Data.openStore(0);
		if (dis != null) {
			try {
				// Read in the order saveSettings writes them; a missing record keeps the defaults,
				// and a short one keeps what was read before the failure.
				defaultVolume = dis.readByte();
				Data.readInts(dis, startValues);
			} catch (Exception ignore) {
			} finally {
				Data.close(dis);
			}
		}
		Data.loadGroup(79);
		Data.loadGroup(0);
		String bits = ((MIDlet) midlet).getAppProperty("Debug");
		debug = bits == null ? 0 : Integer.parseInt(bits.trim());
		audio = new Sounds();
		audio.setVolumeLevel(defaultVolume);
		refreshTexts();
	}

	protected abstract void initSaveSlots();

	protected void startGame() {
	}

	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		screenRect.set(0, 0, w, h);
		// Margins are in 1/1024 of the size: marginSide 64 on a 240 wide screen gives 15 pixels a
		// side and a content width of 210.
		int mx = marginSide * w >> 10;
		int my = marginTop * h >> 10;
		contentRect.set(mx, my, w - 2 * mx, h - 2 * my);
		if (currentDialog != null) {
			relayout();
		}
	}

	public void setTheme(int id) {
		tableId = id;
	}

	private int dialogValue(int id, int column) {
		// Field 0 of the theme table names the dialog table, whose row is the dialog id. Column 0
		// is passed to inflate, 1 names the fill table, 2 holds flags, 3 the entry command, and 4
		// and 5 the slider count and command.
		return Data.getValue(Data.getField(tableId, 0), id, column);
	}

	public boolean hasFlag(int dialog, int flag) {
		return (dialogValue(dialog, 2) & flag) != 0;
	}

	public void showDialog(int id, int transition) {
		fadeLevel = transition == 1 ? 0 : 1024;
		open(id);
	}

	// opens id over the current dialog; -1 closes it
	public void openDialog(int id) {
		if (id < 0) {
			pushDialog();
			dialogId = -1;
			currentDialog = null;
			return;
		}
		dialogParents[id] = (byte) dialogId;
		open(id);
	}

	public void pushDialog() {
		lastDialogId = dialogId;
	}

	public void returnToGame() {
		// open leaves dialogParents alone, so repeated back steps walk up the chain until a dialog
		// with no parent, where nothing happens.
		if (dialogId >= 0 && dialogParents[dialogId] >= 0) {
			open(dialogParents[dialogId]);
		}
	}

	public int getDialogId() {
		return dialogId;
	}

	public int getPreviousDialogId() {
		return dialogId < 0 ? -1 : dialogParents[dialogId];
	}

	public Widget getRoot() {
		return currentDialog;
	}

	public void selectItem(int dialog, int parent) {
		dialogParents[dialog] = (byte) parent;
	}

	// a negative value -1 - v stands for v not yet chosen
	public void setSlider(int id, int value) {
		sliders[id] = value;
	}

	private int sliderValue(int id) {
		// A stored -4 reads as 3, the same as a stored 3.
		return sliders[id] < 0 ? -1 - sliders[id] : sliders[id];
	}

	public int addRow(Widget ui, Widget row, int offset) {
		ui.find(35).add(row);
		return offset + 1;
	}

	private void open(int id) {
		pushDialog();
		dialogId = id;
		resetInput();
		if (dialogValue(id, 3) != 0) {
			onCommand(dialogValue(id, 3));
		}
		Widget ui = new Widget();
		currentDialog = ui;
		ui.inflate(Data.getField(tableId, 3), Data.getField(tableId, 4), dialogValue(id, 0));
		if (dialogValue(id, 1) >= 0) {
			fillTable(ui, dialogValue(id, 1));
		}
		Widget[] nodes = selectables(ui);
		for (int i = 0; i < nodes.length; i++) {
			onItemReset(nodes[i]);
		}
		onDialogCreated(ui, id);
		// Scroll and focus are cleared before the first layout, so it starts at the top with
		// nothing focused.
		scrollOffset = 0;
		focused = null;
		relayout();
		onDialogLayout(id);
		// Gathered again after the hooks and layout; the loop stops at the first enabled node
		// because focused is then set.
		nodes = selectables(ui);
		for (int i = 0; i < nodes.length && focused == null; i++) {
			if (nodes[i].isEnabled()) {
				setFocus(nodes[i]);
			}
		}
		Widget slider = ui.find(29);
		if (slider != null) {
			sliderText = slider.getChild(0).getTextId();
			// A step of 0 shows the stored value and fires column 5's command without changing the
			// value.
			changeSlider(0);
		}
	}

	private static Widget[] selectables(Widget parent) {
		// Two passes, one to count and one to fill, in depth-first order with each parent before
		// its children.
		Widget[] nodes = new Widget[selectables(parent, null, 0)];
		selectables(parent, nodes, 0);
		return nodes;
	}

	private static int selectables(Widget w, Widget[] nodes, int n) {
		for (int k = 0; k < w.childCount(); k++) {
			Widget child = w.getChild(k);
			if (child.isSelectable()) {
				if (nodes != null) {
					nodes[n] = child;
				}
				n++;
			}
			n = selectables(child, nodes, n);
		}
		return n;
	}

	private void setFocus(Widget node) {
		Widget old = focused;
		if (old != null) {
			onItemBlur(old);
			if (old.getSecondaryAction() != 0) {
				onCommand(old.getSecondaryAction());
			}
		}
		focused = node;
		onItemFocus(node);
		// scroll to keep it shown
		Rect b = node.getBounds();
		// With a content bottom of 300 and a node bottom of 340, move is 40; a node above the top
		// gives a negative move, and scrollOffset never goes below 0.
		int move = b.bottom > contentRect.bottom ? b.bottom - contentRect.bottom : b.top < contentRect.top ? b.top - contentRect.top : 0;
		if (move != 0) {
			scrollOffset = Math.max(0, scrollOffset + move);
			relayout();
		}
	}

	private void moveFocus(int direction) {
		if (focused == null) {
			// With nothing focused, the arrows scroll by one Texts.spacing(1) line, up to the
			// amount the dialog is taller than the content area.
			int most = currentDialog.getBounds().getHeight() - contentRect.getHeight();
			scrollOffset = MathUtil.clamp(scrollOffset + direction * Texts.spacing(1), 0, Math.max(0, most));
			relayout();
			return;
		}
		Widget[] nodes = selectables(findFocusParent(currentDialog, focused));
		int i = 0;
		// If focused is not under that parent, i ends at nodes.length: down then does nothing, and
		// up starts from the last node.
		while (i < nodes.length && nodes[i] != focused) {
			i++;
		}
		for (i += direction; i >= 0 && i < nodes.length; i += direction) {
			if (nodes[i].isEnabled()) {
				setFocus(nodes[i]);
				return;
			}
		}
	}

	private void changeSlider(int step) {
		int count = dialogValue(dialogId, 4);
		if (count > 0) {
			int value = sliderValue(dialogId);
			if (step != 0) {
				// Clamped to 0..count - 1 and stored plainly, which ends the not-yet-chosen
				// encoding; with count 4, a step up from 3 stays 3.
				value = MathUtil.clamp(value + step, 0, count - 1);
				sliders[dialogId] = value;
			}
			Widget slider = currentDialog.find(29);
			if (slider != null) {
				slider.getChild(0).setText(sliderText + value);
				relayout();
			}
			if (dialogValue(dialogId, 5) != 0) {
				onCommand(Command.make(dialogValue(dialogId, 5), value));
			}
		}
	}

	private void run(Widget node) {
		int action = node.getAction();
		if (node.isEnabled() && action != 0) {
			// A slider button sends the dialog's slider value as the command argument.
			onCommand(node.getTemplate() == 29 ? Command.make(action, sliderValue(dialogId)) : action);
		}
	}

	private void relayout() {
		Rect area = new Rect();
		area.set(contentRect.left, contentRect.top - scrollOffset, contentRect.getWidth(), contentRect.getHeight());
		currentDialog.layout(area, this);
	}

	public void startTimer(int id, int ms) {
		timers[id] = System.currentTimeMillis() + ms;
	}

	public boolean timerExpired(int id) {
		return System.currentTimeMillis() >= timers[id];
	}

	// 1: keys go to the game, 2: keys navigate the dialog
	public void setInputMode(int mode) {
		inputMode = mode;
	}

	public void setControlMode(int mode) {
		setFullScreenMode(mode == 2);
	}

	public int currentVolume() {
		return defaultVolume;
	}

	public int getSetting(int i) {
		return startValues[i];
	}

	public void setOption(int i, int value) {
		startValues[i] = value;
	}

	public boolean isDebug(int bit) {
		return (debug >> bit & 1) != 0;
	}

	public void pauseGame() {
		audio.stop();
		resetInput();
	}

	// music: 0 none, 1 menu tune, 2 game tune
	public void setPlayerState(int state) {
		music = state;
		// the volume chosen stays in force
		audio.setVolumeLevel(defaultVolume);
		if (state == 0 || defaultVolume == 0) {
			audio.stop();
		} else {
			audio.play(state, true);
		}
	}

	public void writeStore(int slot, byte[] bytes) {
		try {
			// Each store holds one record: the first write adds it, and later writes replace
			// record 1. Failures are swallowed.
			RecordStore store = RecordStore.openRecordStore(Data.getStoreNames()[slot], true);
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception ignore) {
		}
	}

	private void saveSettings() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// One volume byte, then eight ints: 33 bytes.
			dos.writeByte(defaultVolume);
			for (int i = 0; i < startValues.length; i++) {
				dos.writeInt(startValues[i]);
			}
		} catch (Exception ignore) {
		} finally {
			Data.close(dos);
		}
		writeStore(0, baos.toByteArray());
	}

	public void onCommand(int cmd) {
		switch (Command.idOf(cmd)) {
		case 1:
			// Command.make(1, -1) reads back as -1 here, which closes the dialog.
			openDialog(Command.argOf(cmd));
			break;
		case 9:
			Data.loadNext();
			break;
		case 10:
			stop();
			break;
		case 15:
			saveSettings();
			returnToGame();
			break;
		case 16:
			defaultVolume = sliderValue(3);
			saveSettings();
			setPlayerState(music);
			break;
		case 19:
			returnToGame();
			break;
		case 23:
			relayout();
			break;
		default:
			break;
		}
	}

	public boolean checkCondition(int condition) {
		switch (Command.idOf(condition)) {
		case 0:
			return true;
		case 5:
			return Data.preloadDone();
		case 6:
			return audio != null && audio.enabled;
		default:
			return false;
		}
	}

	protected void onUpdate() {
		Data.loadNext();
		if (fadeLevel < 1024) {
			fadeLevel += 256;
		}
		Widget ui = currentDialog;
		if (ui != null) {
			if (ui.getType() == 1) {
				// the in-game overlay follows its conditions
				relayout();
			}
			Widget bar = findButtonBar(ui);
			// Bit 524288 picks cell 0 and 262144 picks cell 1; each runs only where the button bar
			// has that cell.
			int soft = wasPressed(524288) ? 0 : wasPressed(262144) ? 1 : -1;
			if (soft >= 0 && bar != null && bar.getCell(soft) != null) {
				run(bar.getChild(soft));
			} else if (inputMode == 2) {
				if (ui.getAction() != 0) {
					// 0x1fffff covers every key bit up to and including back, so any key runs the
					// dialog's own action.
					if (wasPressed(0x1fffff)) {
						onCommand(ui.getAction());
					}
				} else if (wasPressed(1)) {
					moveFocus(-1);
				} else if (wasPressed(2)) {
					moveFocus(1);
				} else if (wasPressed(4)) {
					changeSlider(-1);
				} else if (wasPressed(8)) {
					changeSlider(1);
				} else if (wasPressed(16) && focused != null) {
					run(focused);
				}
				// the number keys also set these bits: let them act only once
				wasPressed(BACK - 32);
			}
		}
		// Runs after the dialog handling; the clear there keeps the back bit, which sends command
		// 19.
		handleBackKey();
		afterUpdate();
		audio.update();
	}

	protected void handleBackKey() {
		if (wasPressed(BACK)) {
			onCommand(19);
		}
	}

	protected void afterUpdate() {
	}

	protected void paint(Painter g) {
		paintWorld(g);
		paintGame(g);
		Widget ui = currentDialog;
		if (ui != null) {
			if (dialogId != 25) {
				paintDialogBackground(g, ui, dialogId);
			}
			ui.paint(g);
			paintDialogOverlay(g, ui);
		}
		if (fadeLevel < 1024) {
			// a darkening that lifts as the dialog fades in
			int[] row = new int[canvasWidth];
			for (int i = 0; i < row.length; i++) {
				// Fade 256 gives an alpha of 768 * 255 >> 10 = 191 over black.
				row[i] = (1024 - fadeLevel) * 255 >> 10 << 24;
			}
			// With a scan length of 0, every line reads the same row.
			g.g.drawRGB(row, 0, 0, 0, 0, canvasWidth, canvasHeight, true);
		}
	}

	protected void onPause(boolean pause) {
		if (pause && audio != null) {
			audio.pause();
		}
	}

	public void onVisibilityChanged(boolean show) {
	}

	public void onDestroy() {
		saveSettings();
		if (audio != null) {
			audio.stop();
		}
	}

	protected void refreshTexts() {
		Texts.load();
	}

	protected void onDialogCreated(Widget ui, int id) {
	}

	protected void onItemReset(Widget ui) {
	}

	protected void onItemFocus(Widget ui) {
	}

	protected void onItemBlur(Widget ui) {
	}

	protected abstract void onDialogLayout(int id);

	protected abstract void fillTable(Widget ui, int id);

	protected abstract Widget findFocusParent(Widget ui, Widget node);

	protected abstract Widget findButtonBar(Widget ui);

	protected abstract int dialogLayout(int type);

	public abstract void paintWorld(Painter g);

	public abstract void paintGame(Painter g);

	protected abstract void paintDialogBackground(Painter g, Widget ui, int id);

	protected abstract void paintDialogOverlay(Painter g, Widget ui);
}
