/*
 * Pairs a non-null key with a non-null value as one entry of DoublyLinkedList; Cache keeps these
 * entries in its Hashtable under the same key and reads getKey to unmap an evicted entry.
 */
package edu.cyverix.utils;

public class DoublyLinkedElement
{
	/* ----------------------------------------------------------------
	 * DATA MEMBERS
	 * ----------------------------------------------------------------
	 */

	private Object _object = null;
	private Object _key    = null;

	protected DoublyLinkedElement _next = null;
	protected DoublyLinkedElement _prev = null;

	/* ----------------------------------------------------------------
	 * METHODS
	 * ----------------------------------------------------------------
	 */

	public Object getObject()
	{
		return _object;
	}

	public Object getKey()
	{
		return _key;
	}

	/* ---------------------------------------------------------------
	 *	CONSTRUCTORS
	 * ---------------------------------------------------------------
	 */

	public DoublyLinkedElement(final Object key, final Object object)
	{

		// A null argument fails here with a NullPointerException naming that argument, before any
		// field is set.
		if (key == null)
		{
			throw new NullPointerException("key");
		}

		if (object == null)
		{
			throw new NullPointerException("object");
		}

		_key = key;
		_object = object;
	}
}
