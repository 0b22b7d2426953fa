package unnamed;

import javax.microedition.media.Manager;

// tunes and effects of a group: blobs of (note, frames) pairs, one note a frame with Manager.playTone
public final class Sounds {
	/**
	 * Milliseconds a frame, used to turn a note's frame count into a tone length.
	 */
	private static final int FRAME = 60;

	private byte[][] sounds = new byte[0][];
	private byte[] tune;
	private int tunePos;
	private int tuneWait;
	private byte[] effect;
	private int effectPos;
	private int effectWait;
	private boolean paused;
	private int level = 1;
	// false once the device refuses a tone: then it stays silent
	boolean enabled = true;

	// record group lists the blob ids: the tunes 1, 2, then the effects
	public void setup(int group) {
		Data.loadGroup(group);
		sounds = new byte[Data.widthOf(group)][];
		for (int i = 0; i < sounds.length; i++) {
			sounds[i] = Data.loadData(Data.getField(group, i));
		}
	}

	// plays sound id: looped for a tune, once for an effect
	void play(int id, boolean loop) {
		// Ids past the loaded blobs are ignored; a new tune restarts from its first note and
		// unpauses.
		if (id < sounds.length) {
			if (loop) {
				tune = sounds[id];
				tunePos = 0;
				tuneWait = 0;
				paused = false;
			} else {
				effect = sounds[id];
				effectPos = 0;
				effectWait = 0;
			}
		}
	}

	// one frame: the effect's next note, else the tune's
	void update() {
		// An effect goes before the tune: while one plays, the tune neither sounds nor counts
		// down.
		if (effect != null && --effectWait <= 0) {
			if (effectPos >= effect.length) {
				effect = null;
			} else {
				effectWait = tone(effect, effectPos);
				effectPos += 2;
				return;
			}
		}
		if (tune != null && effect == null && !paused && --tuneWait <= 0) {
			// Wrapping the position loops the tune back to its first pair.
			tunePos %= tune.length;
			tuneWait = tone(tune, tunePos);
			tunePos += 2;
		}
	}

	private int tone(byte[] notes, int pos) {
		// The second byte of a pair is how many frames pass before the next note.
		int frames = notes[pos + 1];
		// A note of zero or below is a rest: nothing sounds, but its frames are still waited.
		if (notes[pos] > 0 && level > 0 && enabled) {
			try {
				// Level 1 plays at volume 50, level 2 and up at 100; a note of 3 frames lasts 180
				// ms.
				Manager.playTone(notes[pos], frames * FRAME, Math.min(100, level * 50));
			} catch (Exception e) {
				// Once a tone fails, enabled stays false and every later note is silent.
				enabled = false;
			}
		}
		return frames;
	}

	public void pause() {
		paused = true;
	}

	public void stop() {
		tune = null;
		effect = null;
	}

	public void setVolumeLevel(int level) {
		this.level = level;
	}
}
