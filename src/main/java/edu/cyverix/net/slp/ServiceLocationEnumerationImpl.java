/*
 * Collects results that producer threads add while a consumer reads them, and blocks the reader
 * when it has caught up. All state is guarded by the monitor of the _elements Vector. addElement
 * appends values not yet present and wakes one waiter, finishEnumeration marks the end and wakes
 * all waiters, and hasMoreElements and nextElement each wait at most once for new data. Elements
 * are never removed; _count marks how far the reader has got. finishEnumeration must be called
 * once producers stop, or a reader that has caught up waits until the next add or an interrupt.
 */
package edu.cyverix.net.slp;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Used to enumerate through the results of a <code>Locator</code> request.  
 * <code>ServiceLocationAttribute</code>'s will be returned from 
 * <code>Locator.findAttributes</code> methods, and URL strings 
 * will be returned from <code>Locator.findServices</code> methods.
 */
class ServiceLocationEnumerationImpl implements ServiceLocationEnumeration
{
   /** Contains each of the elements added to this enumeration. */
   private Vector _elements;

   /** Should be set to true when there are no more entries in this object. */
   private volatile boolean _finish;

   /** This is the number of elements returned so far with nextElement. */
   private int _count;

   /** A locking object */
   private Object _lock;

   // ////////////////////////////////////////////////////////////////////////
   // public methods
   // ////////////////////////////////////////////////////////////////////////

   /**
    * A convenience method to synchronously access contains.
    *
    * @param o The object to be checked.
    * @return <code>true</code> if this object contains object <code>o</code>.
    */
   public boolean contains(final Object o)
   {
      // Linear scan by equals under the list's monitor. addElement calls this while already
      // holding the same monitor, which Java allows because monitors are reentrant.
      boolean found = false;
      synchronized (_elements)
      {
         final Enumeration enumeration = _elements.elements();
         while (!found && enumeration.hasMoreElements())
         {
            if ((enumeration.nextElement()).equals(o))
            {
               found = true;
            }
         }
      }
      return found;
   }

   /**
    * Delegates to nextElement, so it blocks and fails in exactly the same ways.
    */
   public Object next()
   throws ServiceLocationException, NoSuchElementException
   {
      return nextElement();
   }

   /**
    * Adds an element to this enumeration unless it is finished or already
    * contains the element.
    *
    * @param object The element to add.
    */
   public void addElement(final Object object)
   {
      synchronized (_elements)
      {
         // Adds after finishEnumeration are dropped silently, and so are elements equal to one
         // already held, so each distinct result is handed out once.
         if (!_finish)
         {
            //if not finished and object is not already in vector, add it.
            if (!contains(object))
            {
               _elements.addElement(object);
               //notify waiting threads to continue.
               _elements.notify();
            }
         }
      }
   }

   /**
    * Marks this enumeration as finished and wakes all waiting threads.
    */
   public void finishEnumeration()
   {
      synchronized (_elements)
      {
         // notifyAll rather than notify, so that every blocked reader wakes and sees that nothing
         // more will come.
         _finish = true;
         _elements.notifyAll();
      }
   }

   /**
    * Returns <tt>true</tt> if this enumeration contains more elements; returns
    * <tt>false</tt> otherwise.
    *
    * @return True if there are elements yet to be returned, false otherwise.
    */
   public boolean hasMoreElements()
   {
      // With two elements added and one read, _count is 1 and the size is 2, so this returns true
      // at once without waiting. This method reads _count but never advances it.
      boolean result = false;
      synchronized (_elements)
      {
         //if count is less than size, then there are more elements
         if (_count < _elements.size())
         {
            result = true;
         }
         //else if finished, return false
         else if (!_finish)
         {
            //not finished, wait for notification
            try
            {
               // Waits only once: if the wake-up brings no new element, as after
               // finishEnumeration, the result stays false. An interrupt also yields false.
               _elements.wait();
               //return true if there are now more objects available.
               if (_count < _elements.size())
               {
                  result = true;
               }
            }
            catch (InterruptedException e)
            {
               //if interrupted, return false.
            }
         }
      }
      return result;
   }

   /**
    * Returns the next element of this enumeration if this enumeration object
    * has at least one more element to provide.
    *
    * @return The next element of this enumeration.
    * @exception NoSuchElementException If no more elements exist.
    */
   public Object nextElement()
   {
      // Unlike hasMoreElements, this consumes the element by advancing _count.
      Object result = null;
      synchronized (_elements)
      {
         //if elements remain that have not been returned
         if (_count < _elements.size())
         {
            result = _elements.elementAt(_count++);
         }
         //if no more elements and this is finished
         else if (_finish)
         {
            //if no more elements are expected, then finished, throw exception
            throw new NoSuchElementException();
         }
         //wait for another element
         else
         {
            // An interrupt during the wait becomes NoSuchElementException, so callers see it as
            // the end of the results.
            try
            {
               //wait for new elements
               _elements.wait();
               //if no new elements were added, throw no such element exception
               if (_count >= _elements.size())
               {
                  // Reached when the wake-up came from finishEnumeration rather than from an add.
                  throw new NoSuchElementException();
               }
               result = _elements.elementAt(_count++);
            }
            catch (InterruptedException e)
            {
               //if interrupted, throw no such element exception.
               throw new NoSuchElementException();
            }
         }
      }
      return result;
   }

   // ////////////////////////////////////////////////////////////////////////
   // constructors
   // ////////////////////////////////////////////////////////////////////////

   /**
    * Creates an empty <code>ServiceLocationEnumerationImpl</code>.
    */
   public ServiceLocationEnumerationImpl()
   {
      // Starts open and empty, with nothing read and not finished.
      _elements = new Vector();
      _count = 0;
      _finish = false;
   }

} // class ServiceLocationEnumerationImpl
/* end of file */
