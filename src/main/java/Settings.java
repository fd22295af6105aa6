import javax.microedition.rms.RecordStore;

/**
 * The settings, kept in a RecordStore: 0 sound, 1 vibration, 2 language slot, 3 font size,
 * 10 tutorial seen. Sound files are missing: the sound state is kept and nothing is played.
 */
public final class Settings {

	/**
	 * Slot order as in the class comment: sound and vibration on, language slot 0, font size 8,
	 * tutorial not seen.
	 */
	private static int[] values = { 1, 1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0 };

	public static int playing = -1;

	public static final int get(int index) {
		return values[index];
	}

	public static final void set(int index, int value) {
		values[index] = value;
	}

	public static final boolean isSoundOn() {
		return values[0] != 0;
	}

	public static final void setSoundOn(boolean on) {
		values[0] = on ? 1 : 0;
	}

	public static final boolean isVibrationOn() {
		return values[1] != 0;
	}

	public static final void setVibrationOn(boolean on) {
		values[1] = on ? 1 : 0;
	}

	public static final void playSound(int sound, int loops) {
		if (isSoundOn()) {
			playing = sound;
		}
	}

	public static final void stopSound() {
		playing = -1;
	}

	/**
	 * Reads the saved settings; false on a first start, when none are saved yet.
	 */
	public static final boolean load() {
		boolean saved = false;
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// The settings live in the single record, whose id is 1, the first id a RecordStore
			// gives.
			if (saved = store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				// A shorter saved record leaves the later values at their defaults.
				for (int i = 0; i < data.length && i < values.length; i++) {
					values[i] = data[i];
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			App.reportError(e, 1);
		}
		return saved;
	}

	public static final void save() {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// One byte each: only -128 to 127 read back the same; 200 would load as -56.
			data[i] = (byte) values[i];
		}
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			App.reportError(e, 2);
		}
	}
}
