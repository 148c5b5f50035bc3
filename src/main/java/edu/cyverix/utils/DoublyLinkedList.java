/*
 * Keeps elements in insertion order in a Vector: addElement appends at the end and
 * removeLastElement takes from the front, so the front holds the entry added or re-added longest
 * ago. The limit is only stored and reported; Cache compares getSize with getLimit and evicts by
 * itself.
 */
package edu.cyverix.utils;

import java.util.Vector;

public class DoublyLinkedList
{
	/* ----------------------------------------------------------------
	 * DATA MEMBERS
	 * ----------------------------------------------------------------
	 */

	private int _limit;

	private Vector _elements = null;

	/* ----------------------------------------------------------------
	 * METHODS
	 * ----------------------------------------------------------------
	 */

	public void addElement(final DoublyLinkedElement e)
	{
		if (e == null)
		{
			throw new NullPointerException("e");
		}

		_elements.addElement(e);
	}

	public DoublyLinkedElement removeElement(final DoublyLinkedElement e)
	{
		if (e == null)
		{
			throw new NullPointerException("e");
		}

		// Vector.remove matches with equals, which DoublyLinkedElement does not override, so only
		// this exact instance is dropped; an absent element leaves the list unchanged and is still
		// returned.
		_elements.remove(e);
		return e;
	}

	// Removes the oldest element, which sits at the front of the vector.
	public DoublyLinkedElement removeLastElement()
	{
		// On an empty list elementAt(0) throws ArrayIndexOutOfBoundsException; Cache calls this
		// only after an add has pushed the size past a positive limit.
		DoublyLinkedElement e = (DoublyLinkedElement) _elements.elementAt(0);
		_elements.removeElementAt(0);
		return e;
	}

	/* ----------------------------------------------------------------
	 * SET AND GET METHODS
	 * ----------------------------------------------------------------
	 */

	public int getSize()
	{
		return _elements.size();
	}

	public int getLimit()
	{
		return _limit;
	}

	/* ----------------------------------------------------------------
	 *	Initialization
	 * ----------------------------------------------------------------
	 */

	private final void initialize()
	{
		_elements = new Vector();
	}

	/* ----------------------------------------------------------------
	 *	CONSTRUCTORS
	 * ----------------------------------------------------------------
	 */

	public DoublyLinkedList(final int limit)
	{

		initialize();

		if (limit <= 0)
		{
			throw new IllegalArgumentException("limit " + limit +
																				 " must be positive.");
		}

		_limit = limit;
	}
}
