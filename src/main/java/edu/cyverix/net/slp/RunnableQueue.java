/*
 * Blocking FIFO queue of Runnables built on a singly linked list, with _head as the next to run
 * and _tail as the last added. enqueue wakes one waiting consumer, and dequeue blocks until an
 * item arrives or close has been called. After close, dequeue still returns queued items, then
 * returns null instead of waiting.
 */
package edu.cyverix.net.slp;

class RunnableQueue {

  private class QueueNode {
    public Runnable _runnable;

    public QueueNode _next;

    public QueueNode(Runnable runnable, QueueNode next) {
      _runnable = runnable;
      _next = next;
    }
  }

  private QueueNode _head;

  private QueueNode _tail;

        private boolean _close;

  public synchronized void enqueue(Runnable runnable) {
    // In an empty queue both ends are null, so the first node becomes both head and tail.
    if (_head == null) {
      _head = new QueueNode(runnable, null);
      _tail = _head;
    } else {
      _tail._next = new QueueNode(runnable, null);
      _tail = _tail._next;
    }
    notify();
  }

  public synchronized Runnable dequeue() {
    Runnable runnable = null;
    // The wait loop ends on an item or on close. If the waiting thread is interrupted, the catch
    // leaves runnable null and null is returned.
    try
    {
        while (!_close && _head == null) wait();
        if (null != _head) {
            runnable = _head._runnable;
            // Removing the only node empties both ends; otherwise head advances and the old node
            // is unlinked from the list.
            if (_head == _tail) {
                _head = null;
                _tail = null;
            }
            else {
                QueueNode q = _head;
                _head = _head._next;
                q._next = null;
            }
        }
    }
    catch (InterruptedException ex) { }
    return runnable;
  }

  public synchronized boolean isEmpty() {
    boolean empty = false;

    if (_head == null) {
      empty = true;
    }
    return empty;
  }

    public synchronized void close()
    {
        _close = true;
        notifyAll();
    }

    private final void initFields()
    {
        _close = false;
    }
  public RunnableQueue() {
        initFields();
  }
}
