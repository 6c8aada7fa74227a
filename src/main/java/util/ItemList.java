package util;

import java.util.Vector;

/**
 * A growable list of objects (a thin wrapper over the CLDC Vector), used by SpriteLayer.
 */
public final class ItemList {

	private Vector items;

	public ItemList(int capacity, int increment) {
		items = new Vector(capacity, increment);
	}

	public final void add(Object o) {
		items.addElement(o);
	}

	public final boolean remove(Object o) {
		return items.removeElement(o);
	}

	public final void removeAt(int index) {
		items.removeElementAt(index);
	}

	public final void insertAt(int index, Object o) {
		items.insertElementAt(o, index);
	}

	public final Object get(int index) {
		return items.elementAt(index);
	}

	/**
	 * Returns the element that was at index before.
	 */
	public final Object set(int index, Object o) {
		// elementAt throws for an index out of range, before anything is changed.
		Object old = items.elementAt(index);
		items.setElementAt(o, index);
		return old;
	}

	public final int size() {
		return items.size();
	}

	public final boolean contains(Object o) {
		return items.contains(o);
	}

	public final void clear() {
		items.removeAllElements();
	}

	/**
	 * Fills the given array (which must hold size() elements) and returns it.
	 */
	public final Object[] toArray(Object[] array) {
		// copyInto throws if the array is shorter than size(); a longer array keeps its entries
		// past size().
		items.copyInto(array);
		return array;
	}
}
