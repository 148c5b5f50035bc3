/*
 * Growable, synchronized list of int values backed by an array that doubles when full. DATester
 * reads the configured datagram timeouts through getNumberOfElements and getElementAt.
 */
package edu.cyverix.net.slp;

/**
 * A class that is used as a collection for storing primitive integer elements,
 * such as the configured datagram timeouts.
 **/

class IntVector {

    private static final int DEFAULT_SIZE = 10;

    private int _size;

    private int _nroElements;

    private int[] values;

    public synchronized void addElement(int value) {
        // A default vector of 10 grows to 20 on the 11th add.
        if (_nroElements == _size) resizeIntVector();

        values[_nroElements++] = value;
    }

    public synchronized void removeAll() {
        // Only the count is reset; the array and its capacity are kept, and later adds overwrite
        // the old values.
        _nroElements = 0;
    }

    public synchronized int getNumberOfElements() {
        return _nroElements;
    }

    /**
     * Indexes at or beyond the element count throw, even when the array slot exists.
     */
    public synchronized int getElementAt(int i) {
        if (i < _nroElements && i >= 0)
            return values[i];

        throw new ArrayIndexOutOfBoundsException();
    }

    private final synchronized void resizeIntVector() {
        int [] tmp = values;
        values = new int[2 * _size];
        for (int i = 0; i < _size; i++)
            values[i] = tmp[i];

        _size = 2 * _size;
    }

    /**
     * @return a duplicate of this IntVector
     **/
    public IntVector duplicate() {
        IntVector dup = new IntVector(Math.max(_nroElements, 1));
        // Only the used part is copied, into a vector whose capacity equals the element count, or
        // one for an empty vector.
        System.arraycopy(values, 0, dup.values, 0, _nroElements);
        dup._nroElements = _nroElements;
        return dup;
    }

    private final void initFields() {
        _nroElements = 0;
    }

    /**
     * Zero and negative sizes are rejected, since doubling a zero capacity would never make room.
     */
    public IntVector(int size) {
        initFields();
        if (size > 0) {
            _size = size;
            values = new int [_size];
        }
        else
            throw new IllegalArgumentException("Size of IntVector must be"
                    + " greater than zero");
    }

    public IntVector() {
        initFields();
        _size = DEFAULT_SIZE;
        values = new int [_size];
    }
}
