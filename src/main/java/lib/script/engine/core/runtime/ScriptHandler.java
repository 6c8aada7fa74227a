package lib.script.engine.core.runtime;

/**
 * Base of a script command handler: the executor hands it each command of a running entry by index.
 */
public abstract class ScriptHandler {

	// command names in index order; scripts name their commands, and the index is the position here
	protected static String[] commandNames;

	protected ScriptExecutor context;

	public ScriptHandler(ScriptExecutor executor) {
		context = executor;
	}

	public abstract void runCommand(int entryId, int actionId);

	public abstract void popPending();

	public abstract void pushPending();

	public abstract void release();

	// whether the entry may run its next command now (another entry may hold the turn)
	public abstract boolean canRun(int entryId);

	// the entry ran its last command
	public abstract void entryEnded(int entryId);
}
