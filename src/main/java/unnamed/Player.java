/*
 * Simulates one rider step by step. advance counts down, then applies the queued action, moves
 * speed toward the top speed, runs the jump arc or fills the charge, and scores or crashes on each
 * segment crossed. Positions are fixed point: x in 1/1024 segments and y in 1/1024 obstacle
 * heights. Each step's event bits feed update, which picks a sound, and tricks add popups to a
 * ring of three.
 */
package unnamed;

// one rider on a course: one byte a segment, low two bits an obstacle height, the next four an item 1..12
public class Player {
	/**
	 * Taken from vy on every airborne step.
	 */
	private static final int GRAVITY = 64;
	private static final int COUNTDOWN = 20;
	/**
	 * Steps a time-attack run lasts.
	 */
	private static final int TIME_ATTACK = 500;
	// trick names by action 256, 512
	private static final int[] TRICK_TEXTS = { 140, 141 };
	private static final int[] TRICK_POINTS = { 50, 100 };
	private static final int[] TRICK_STEPS = { 6, 9 };
	/**
	 * Shared by all riders and filled by reloadTexts.
	 */
	private static char[][] trickNames = new char[2][];

	private byte[] course;
	private int kind;
	/**
	 * Bit 1 lets update play sounds; bit 2048 stops crashes from costing a ride.
	 */
	private int flags;
	private int mode = -1;
	private int accel;
	private int topSpeed;
	private int rate;

	/**
	 * 0 counting down, 2 running, 3 finished, 4 out of rides.
	 */
	private int state;
	private int steps;
	private int x;
	private int speed;
	private int y;
	private int vy;
	private int peak;
	private int tier;
	private int segment;
	/**
	 * 0 to 2048; a jump of tier t costs t * 1024.
	 */
	private int charge;
	private int time;
	private int score;
	private int combo;
	private int remaining = 3;
	/**
	 * Set in this step: 1 jump, 2 item, 4 trick, 8 obstacle cleared or trick landed, 16 crash.
	 */
	private int events;
	private int pending;
	private int status;
	private int trick = -1;
	private int trickSteps;
	private boolean crashed;
	/**
	 * Height of the last fall, -1 until one happens and again after pollFall.
	 */
	private int fall = -1;
	private int correct;
	private int wrong;
	private int streak;
	private int maxStreak;

	private int[] items = new int[12];
	public int[] bonusCounts = new int[12];
	public int[] iconFrames = new int[3];
	public int iconStart;
	public int iconCount;
	public int bonusPage;

	private char[][] popupTexts = new char[3][];
	private int[] popupSizes = new int[3];
	private int[] popupAges = new int[3];
	private int popupStart;
	private int popupCount;

	// kind 1 human, 0 computer; option a row of table 111
	public Player(byte[] course, int kind, int option, int start) {
		this.course = course;
		this.kind = kind;
		flags = kind == 1 ? 1 : 0;
		accel = Data.getValue(111, option, 3);
		topSpeed = Data.getValue(111, option, 4);
		rate = Data.getValue(111, option, 5);
		x = start << 10;
		segment = start;
	}

	public static void reloadTexts() {
		for (int i = 0; i < 2; i++) {
			trickNames[i] = Texts.get(TRICK_TEXTS[i]).toCharArray();
		}
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getState() {
		return state;
	}

	public int getTime() {
		return time;
	}

	public int getScore() {
		return score;
	}

	public int getCombo() {
		return combo;
	}

	public int getRemaining() {
		return remaining;
	}

	public int getCharge() {
		return charge;
	}

	public int getKind() {
		return kind;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlag(int flag) {
		flags |= flag;
	}

	// 2 survival, 4 time attack, else ends at the end of the course
	public void setMode(int mode) {
		this.mode = mode;
	}

	public int[] getItems() {
		return items;
	}

	public boolean isCharging() {
		return state == 2 && y == 0;
	}

	public boolean isLocked() {
		return state == 2 && y > 0;
	}

	public boolean isFinished() {
		return state >= 3;
	}

	public boolean acceptsCheats() {
		return state == 2 && kind == 1 && !crashed;
	}

	public int getTimeStep() {
		return kind == 0 ? 2048 : 1024;
	}

	// the charge still to come before the next obstacle at this rate
	public int getReserve() {
		int next = segment + 1;
		while (next < course.length && (course[next] & 3) == 0) {
			next++;
		}
		int stepsLeft = speed > 0 ? ((next << 10) - x) / speed : 0;
		// Segment 3, x = 3584, the next obstacle at 6 and speed 256 give 10 steps; at rate 20 that
		// is 200, capped so the charge cannot pass 2048.
		return MathUtil.clamp(stepsLeft * rate, 0, 2048 - charge);
	}

	public void applyCheat(int action) {
		// Only the latest non-zero action waits for the next advance.
		if (action != 0) {
			pending = action;
		}
	}

	public void clearCheats() {
		pending = 0;
	}

	// held keys: 2 lean, 4 tuck, 16 brake, 32 boost
	public void setStatus(int bits) {
		status |= bits;
	}

	public boolean hasEvent(int event) {
		return (events & event) != 0;
	}

	public boolean needsReset() {
		return crashed;
	}

	// puts the rider after the obstacle it crashed on
	public void reset() {
		crashed = false;
		segment++;
		x = segment << 10;
		y = 0;
		vy = 0;
		speed = accel;
	}

	public int pollFall() {
		int height = fall;
		fall = -1;
		return height;
	}

	public int getCorrectCount(boolean clear) {
		int n = correct;
		if (clear) {
			correct = 0;
		}
		return n;
	}

	public int getWrongCount(boolean clear) {
		int n = wrong;
		if (clear) {
			wrong = 0;
		}
		return n;
	}

	public int getMaxStreak() {
		return maxStreak;
	}

	public void finish() {
		state = 3;
	}

	// one step; -1 once the run has ended
	public int advance(int groundY) {
		events = 0;
		if (state == 0 && ++steps >= COUNTDOWN) {
			state = 2;
		}
		if (state != 2) {
			return state > 2 ? -1 : 0;
		}
		time++;
		if (kind == 0) {
			drive();
		}
		act(pending);
		pending = 0;

		// Boost raises the top speed by a quarter and brake halves it: a top speed of 200 gives
		// 250 or 100.
		int top = (status & 32) != 0 ? topSpeed * 5 >> 2 : (status & 16) != 0 ? topSpeed >> 1 : topSpeed;
		speed = speed < top ? Math.min(top, speed + accel) : Math.max(top, speed - accel);
		// Held bits count for one step only.
		status = 0;
		x += speed;
		if (y > 0 || vy > 0) {
			y += vy;
			vy -= GRAVITY;
			peak = Math.max(peak, y);
			if (y <= 0) {
				land();
			}
		} else {
			// Charge builds only on the ground.
			charge = Math.min(2048, charge + rate);
		}
		if (trickSteps > 0) {
			trickSteps--;
		}

		// Every segment crossed in this step is passed in turn, until a crash stops the rider.
		while ((x >> 10) > segment && !crashed) {
			if (++segment >= course.length) {
				if (mode != 2) {
					state = 3;
					return -1;
				}
				// survival: the course repeats
				segment = 0;
				// The fraction is kept: on a 10 segment course, x = 10300 becomes 60.
				x &= 0x3ff;
			}
			pass(course[segment]);
		}
		if (remaining <= 0 && mode == 2) {
			// out: only survival ends with the rides
			state = 4;
		} else if (mode == 4 && time >= TIME_ATTACK) {
			state = 3;
		}
		return state > 2 ? -1 : 0;
	}

	private void act(int action) {
		int jump = action == 1024 ? 0 : action == 64 ? 1 : action == 128 ? 2 : -1;
		if (jump >= 0 && isCharging() && charge >= jump << 10) {
			charge -= jump << 10;
			tier = jump;
			peak = 0;
			// peaks of 1.5, 2.5 and 3.5 obstacle heights
			vy = MathUtil.sqrt(2 * GRAVITY * ((jump << 10) + 1536));
			// A y of 1 sends the next step down the airborne branch.
			y = 1;
			events |= 1;
		} else if ((action == 256 || action == 512) && isLocked() && trickSteps == 0) {
			int t = action >> 9;
			trick = t;
			trickSteps = TRICK_STEPS[t];
			score += TRICK_POINTS[t] * (combo + 1);
			combo++;
			correct++;
			if (++streak > maxStreak) {
				maxStreak = streak;
			}
			popup(trickNames[t], tier);
			events |= 4;
		}
	}

	private void land() {
		y = 0;
		vy = 0;
		if (trickSteps > 0) {
			// landed during a trick
			fall = peak * 9 >> 12;
			trickSteps = 0;
			combo = 0;
			wrong++;
			streak = 0;
			speed >>= 1;
		} else if (trick >= 0) {
			events |= 8;
		}
		trick = -1;
	}

	private void pass(int segmentByte) {
		int height = segmentByte & 3;
		int item = segmentByte >> 2 & 15;
		if (height > 0) {
			// An airborne rider of tier t clears heights up to t + 1, so tier 0 clears only height
			// 1 and tier 2 clears all.
			if (y > 0 && tier + 1 >= height) {
				score += 10 * height;
				events |= 8;
			} else {
				crashed = true;
				events |= 16;
				if ((flags & 2048) == 0 && remaining > 0) {
					remaining--;
				}
				combo = 0;
				streak = 0;
				wrong++;
				speed = 0;
			}
		}
		if (item > 0) {
			int k = item - 1;
			items[k]++;
			bonusCounts[k]++;
			// Item 6 is k = 5, on page 1.
			bonusPage = k >> 2;
			// The newest three items are kept; a fourth replaces the oldest.
			iconFrames[(iconStart + iconCount) % 3] = k;
			if (iconCount < 3) {
				iconCount++;
			} else {
				iconStart = (iconStart + 1) % 3;
			}
			score += 25;
			events |= 2;
		}
	}

	// a computer rider jumps by itself, as high as the next obstacle needs
	private void drive() {
		if (isCharging() && segment + 1 < course.length) {
			int height = course[segment + 1] & 3;
			int distance = ((segment + 1) << 10) - x;
			// Jumps when the next obstacle is less than three steps away, at the highest tier the
			// charge pays for up to height - 1: height 3 with charge 1500 picks tier 1, action 64.
			if (height > 0 && distance < speed * 3) {
				int jump = Math.min(height - 1, charge >> 10);
				pending = jump == 0 ? 1024 : jump == 1 ? 64 : 128;
			}
		}
	}

	private void popup(char[] text, int size) {
		// When the ring is full, the new popup takes the oldest slot.
		int slot = (popupStart + popupCount) % 3;
		if (popupCount < 3) {
			popupCount++;
		} else {
			popupStart = (popupStart + 1) % 3;
		}
		popupTexts[slot] = text;
		popupSizes[slot] = size;
		popupAges[slot] = 0;
	}

	public char[][] getPopupTexts() {
		return popupTexts;
	}

	public int[] getPopupSizes() {
		return popupSizes;
	}

	public int getPopupStart() {
		return popupStart;
	}

	public int getPopupCount() {
		return popupCount;
	}

	// ages the popups a frame; the oldest goes after a second
	public void clearPopups() {
		for (int i = 0; i < popupCount; i++) {
			popupAges[(popupStart + i) % 3]++;
		}
		if (popupCount > 0 && popupAges[popupStart] > 16) {
			popupStart = (popupStart + 1) % 3;
			popupCount--;
		}
	}

	// effects: 3 jump, 4 item, 5 trick, 6 crash
	public void update(Sounds sounds) {
		if (sounds != null) {
			// One sound a step: crash first, then trick, item and jump.
			int effect = hasEvent(16) ? 6 : hasEvent(4) ? 5 : hasEvent(2) ? 4 : hasEvent(1) ? 3 : -1;
			if (effect >= 0 && (flags & 1) != 0) {
				sounds.play(effect, false);
			}
		}
	}

	public void release(Sounds sounds) {
		if (sounds != null) {
			sounds.stop();
		}
	}
}
