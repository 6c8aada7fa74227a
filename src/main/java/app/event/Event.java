package app.event;

/**
 * A message from one sprite to another: 0 contact, 1 hit, 2 projectile, 5 heavy hit, 6 stagger.
 * It is handed to Sprite.handleEvent of the one it reaches.
 */
public class Event {

	/**
	 * One of the codes in the class comment, kept as it was given.
	 */
	private short type;
	private Object source;

	public Event(short type, Object source) {
		this.type = type;
		this.source = source;
	}

	public final short getType() {
		return type;
	}

	public final Object getSource() {
		return source;
	}
}
