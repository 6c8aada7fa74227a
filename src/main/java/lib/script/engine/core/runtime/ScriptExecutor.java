package lib.script.engine.core.runtime;

/**
 * Runs named script entries a command at a time: each command row is {command index, condition,
 * arguments...}; condition 0 runs always, 1 only if the entry's last result is not 0, 2 only if it is 0.
 * Numeric arguments and text ids are both ints; text ids index the text table.
 */
public final class ScriptExecutor {

	private static final byte IDLE = 0, RUNNING = 1, SUSPENDED = 2;

	private String[] names;

	private int[][][] code;

	private String[] texts;

	private int[] pc;

	private byte[] state;

	private int[] results;

	private int[] delays;

	private ScriptHandler handler;

	// the entry and command row being run
	private int current = -1;

	private int[] row;

	// true while update runs commands; a command may run a modal loop that ticks the world again
	private boolean busy;

	public ScriptExecutor(String[] names, int[][][] code, String[] texts) {
		this.names = names;
		this.code = code;
		this.texts = texts;
		pc = new int[names.length];
		state = new byte[names.length];
		results = new int[names.length];
		delays = new int[names.length];
	}

	public final void register(ScriptHandler handler) {
		this.handler = handler;
	}

	/**
	 * Starts the entry of that name, or resumes it where it stopped if it is suspended. Returns false
	 * if there is no such entry.
	 */
	public final boolean start(String name) {
		for (int i = 0; i < names.length; ++i) {
			if (names[i].equals(name)) {
				if (state[i] != SUSPENDED) {
					pc[i] = 0;
					results[i] = 0;
				}
				state[i] = RUNNING;
				delays[i] = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the commands of every running entry until it ends, is suspended or waits.
	 */
	public final void update(int dt) {
		if (busy) return;
		busy = true;
		for (int e = 0; e < code.length; ++e) {
			if (state[e] == RUNNING && delays[e] > 0) {
				delays[e] -= dt;
			}
			while (state[e] == RUNNING && delays[e] <= 0) {
				if (pc[e] >= code[e].length) {
					state[e] = IDLE;
					break;
				}
				int[] r = code[e][pc[e]++];
				if (r[1] == 1 && results[e] == 0 || r[1] == 2 && results[e] != 0) {
					continue;
				}
				current = e;
				row = r;
				handler.runCommand(e, r[0]);
			}
		}
		current = -1;
		row = null;
		busy = false;
	}

	public final int getArg(int i) {
		return row[2 + i];
	}

	public final int getIntArg(int i) {
		return row[2 + i];
	}

	public final String getText(int id) {
		return texts[id];
	}

	// the result of a query command, for the conditions of the entry's next commands
	public final void setResult(int value) {
		results[current] = value;
	}

	public final void suspend(int entryId) {
		state[entryId] = SUSPENDED;
	}

	public final void resume(int entryId) {
		state[entryId] = RUNNING;
	}

	// sets the entry's result, which its next commands test
	public final void setFlag(int entryId, int value) {
		results[entryId] = value;
	}

	// the entry runs its next command after ms milliseconds
	public final void delay(int entryId, int ms) {
		delays[entryId] = ms;
	}
}
