package lib.script.engine.core.runtime;

import java.util.Vector;

/**
 * Runs named script entries a command at a time: each command row is {command index, condition,
 * arguments...}; condition 0 runs always, 1 only if the entry's last result is not 0, 2 only if it is 0,
 * 3+n only if it is n. Numeric arguments and text ids are both ints; text ids index the text table.
 * The script text (the format is told at the top of /Script/script.txt) is read when the handler
 * registers, because the command names are the handler's.
 */
public final class ScriptExecutor {

	private static final byte IDLE = 0, RUNNING = 1, SUSPENDED = 2;

	private String source;

	private String[] names;

	/**
	 * code[entry][row] is {command index, condition, arguments...}.
	 */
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

	public ScriptExecutor(String source) {
		// A null source parses like "": no entries.
		this.source = source == null ? "" : source;
		names = new String[0];
		code = new int[0][][];
		texts = new String[0];
	}

	/**
	 * start, isRunning and update need this call first, because the per-entry arrays are sized
	 * here.
	 */
	public final void register(ScriptHandler handler) {
		this.handler = handler;
		// ScriptHandler.commandNames must be filled before this. An unknown command name throws
		// IllegalArgumentException.
		parse(source);
		pc = new int[names.length];
		state = new byte[names.length];
		results = new int[names.length];
		delays = new int[names.length];
	}

	/**
	 * Lines "[name]" start an entry; other lines are "[?|!|=n] command args...", where an argument is
	 * an integer or a "quoted text" (passed as its text id); '#' starts a comment line.
	 */
	private void parse(String text) {
		Vector entryNames = new Vector(), entries = new Vector(), rows = null, textList = new Vector();
		for (int start = 0; start < text.length(); ) {
			int end = text.indexOf('\n', start);
			if (end < 0) end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') continue;
			if (line.charAt(0) == '[') {
				// A header line without ']' throws.
				entryNames.addElement(line.substring(1, line.indexOf(']')));
				// rows stays null until the first header, so a command line before any "[name]"
				// throws.
				rows = new Vector();
				entries.addElement(rows);
				continue;
			}
			Vector words = new Vector();
			for (int i = 0; i < line.length(); ) {
				char c = line.charAt(i);
				if (c == ' ' || c == '\t') {
					++i;
				} else if (c == '"') {
					// Quoted text may hold spaces but not '"'. An unclosed quote throws. Text ids
					// count across all entries in order of appearance.
					int q = line.indexOf('"', i + 1);
					textList.addElement(line.substring(i + 1, q));
					// The text id stands in as a numeric word, so the parseInt below reads it like
					// any argument.
					words.addElement(String.valueOf(textList.size() - 1));
					i = q + 1;
				} else {
					int j = i;
					while (j < line.length() && line.charAt(j) != ' ' && line.charAt(j) != '\t') ++j;
					words.addElement(line.substring(i, j));
					i = j;
				}
			}
			int condition = 0, first = 0;
			String w = (String) words.elementAt(0);
			if (w.equals("?")) {
				condition = 1;
				first = 1;
			} else if (w.equals("!")) {
				condition = 2;
				first = 1;
			} else if (w.charAt(0) == '=') {
				// "=2" gives condition 5, which runs only when the result is 2.
				condition = 3 + Integer.parseInt(w.substring(1));
				first = 1;
			}
			// Example: "? give 5 7" has 4 words and first is 1, so r is {give's index, 1, 5, 7}.
			int[] r = new int[words.size() - first + 1];
			r[0] = command((String) words.elementAt(first));
			r[1] = condition;
			for (int k = first + 1; k < words.size(); ++k) {
				// A non-integer argument throws NumberFormatException.
				r[k - first + 1] = Integer.parseInt((String) words.elementAt(k));
			}
			rows.addElement(r);
		}
		names = new String[entryNames.size()];
		entryNames.copyInto(names);
		code = new int[entries.size()][][];
		for (int e = 0; e < code.length; ++e) {
			Vector v = (Vector) entries.elementAt(e);
			code[e] = new int[v.size()][];
			v.copyInto(code[e]);
		}
		texts = new String[textList.size()];
		textList.copyInto(texts);
	}

	private static int command(String name) {
		for (int i = 0; i < ScriptHandler.commandNames.length; ++i) {
			if (ScriptHandler.commandNames[i].equals(name)) return i;
		}
		throw new IllegalArgumentException("no script command " + name);
	}

	/**
	 * Starts the entry of that name, or resumes it where it stopped if it is suspended; an entry that is
	 * running goes on. Returns false if there is no such entry.
	 */
	public final boolean start(String name) {
		for (int i = 0; i < names.length; ++i) {
			if (names[i].equals(name)) {
				if (state[i] == RUNNING) return true;
				// Only an idle entry restarts from its first row with result 0. A suspended entry
				// keeps both.
				if (state[i] != SUSPENDED) {
					pc[i] = 0;
					results[i] = 0;
				}
				state[i] = RUNNING;
				// A pending delay is dropped on start, but resume keeps it.
				delays[i] = 0;
				return true;
			}
		}
		return false;
	}

	// whether some entry is running (or waiting to run)
	public final boolean isRunning() {
		for (int i = 0; i < names.length; ++i) {
			if (state[i] == RUNNING) return true;
		}
		return false;
	}

	/**
	 * Runs the commands of every running entry until it ends, is suspended or waits; an entry waits
	 * while the handler gives another entry the turn.
	 */
	public final void update(int dt) {
		// A modal loop inside a command calls update again. Returning here keeps rows from running
		// nested.
		if (busy) return;
		busy = true;
		for (int e = 0; e < code.length; ++e) {
			if (state[e] == RUNNING && delays[e] > 0) {
				delays[e] -= dt;
			}
			// An entry runs rows back to back in one frame until a command sets a delay, suspends
			// it, or canRun refuses.
			while (state[e] == RUNNING && delays[e] <= 0 && handler.canRun(e)) {
				if (pc[e] >= code[e].length) {
					state[e] = IDLE;
					handler.entryEnded(e);
					break;
				}
				// pc moves past the row before it runs, which is why retry steps back with pc--.
				int[] r = code[e][pc[e]++];
				// Skipped rows take no time.
				if (r[1] == 1 && results[e] == 0 || r[1] == 2 && results[e] != 0 || r[1] >= 3 && results[e] != r[1] - 3) {
					continue;
				}
				current = e;
				row = r;
				// getArg and setResult read row and current, which are set only for the length of
				// this call.
				handler.runCommand(e, r[0]);
			}
		}
		// Outside a command, getArg and setResult have no row or entry to use.
		current = -1;
		row = null;
		busy = false;
	}

	// an argument the row leaves out reads as -1 (choose: no option)
	public final int getArg(int i) {
		// With row {cmd, cond, 5}, getArg(0) is 5 and getArg(1) is -1.
		return 2 + i < row.length ? row[2 + i] : -1;
	}

	public final int getIntArg(int i) {
		return getArg(i);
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

	// the entry runs its current command again next frame (a command that waits for something)
	public final void retry(int entryId) {
		// Only valid from inside the entry's own command, after update has advanced pc.
		pc[entryId]--;
		// 1 ms stops the loop for this frame. The next update subtracts dt and runs the row again.
		delays[entryId] = 1;
	}
}
