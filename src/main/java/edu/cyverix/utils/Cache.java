package edu.cyverix.utils;

import java.util.Hashtable;

public class Cache
{
	/* ------------------------------------------------------------------
	 * DATA MEMBERS
	 * ------------------------------------------------------------------
	 */

	private int _limit;
	private DoublyLinkedList _list;
	private Hashtable _hash;

	/* ------------------------------------------------------------------
	 * METHODS
	 * ------------------------------------------------------------------
	 */

	public void addObject(final Object key, final Object object)
	{
		DoublyLinkedElement e = (DoublyLinkedElement) _hash.get(key);

		if (e != null)
		{
			// The new object replaces the old one, so the size stays within the limit.
			_list.removeElement(e);
		}

		/* If we reached the limit on insertions then the last element */
		/* from the list must be removed.                              */

		e = new DoublyLinkedElement(key, object);
		_hash.put(key, e);
		_list.addElement(e);

		if (_list.getSize() > _list.getLimit())
		{
			e = _list.removeLastElement();
			_hash.remove(e.getKey());
		}
	}

	public Object getObject(final Object key)
	{
		DoublyLinkedElement e = (DoublyLinkedElement) _hash.get(key);

		Object object = null;
		if (e != null)
		{
			_list.removeElement(e);
			_list.addElement(e);
			object = e.getObject();
		}

		return object;
	}

	public Object removeObject(final Object key)
	{
		DoublyLinkedElement e = (DoublyLinkedElement) _hash.get(key);
		if (e == null)
		{
			return null;
		}

		_hash.remove(key);

		_list.removeElement(e);

		return e.getObject();
	}

	/*
	 *	CONSTRUCTORS
	 */

	public Cache()
	{
		this(100);
	}

	public Cache(final int limit)
	{

		if (limit <= 0)
		{
			throw new IllegalArgumentException("cache limit " + limit +
																				 " must be positive.");
		}

		_limit = limit;
		_list = new DoublyLinkedList(_limit);
		_hash = new Hashtable();
	}

}
