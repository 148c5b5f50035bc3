/*
 * Keeps strings in a plain array with a separate count of used slots, and doubles the array when
 * an add finds it full. Elements are read by zero-based index below that count, searched without
 * regard to case, copied into a new vector, or cleared while the array keeps its capacity. Adds,
 * reads, counts, clears and resizes lock the instance, while duplicate and contains read without
 * the lock.
 */
package edu.cyverix.net.slp;

/**
 * This class acts like a simple vector of strings.
 * It contains only the functions needed to implement the SLP protocol.
 * 
 * It is used in a couple of performance-critical places, and it 
 * provides the some improvements over standard Vector
 * 
 */
class StringVector{
  
  
  /**
   * Starting capacity used by the no-argument constructor.
   */
  private final static int DEFAULT_SIZE = 10;
  /**
   * Backing store in which only slots 0 to _nroElements-1 hold live elements.
   */
  private String[] _arrayOfStrings;
  /**
   * Capacity, kept equal to the backing array's length by both constructors and by
   * resizeStringVector.
   */
  private int _size;
  /**
   * Count of used slots, left at the int default of zero by both constructors.
   */
  private int _nroElements;
  
  
  /**
   * Empty constructor creates a vector with 10 empty elements.
   * The same as calling StringVector(10)
   */
  public StringVector(){
    _size = DEFAULT_SIZE;
    _arrayOfStrings = new String[_size];
  }
  
  
  /**
   * Creates a vector with size empty elements.
   * If size < 1, it throws an IllegalArgumentException
   */
  public StringVector(int size){
    _size = size;
    if (_size < 1) throw new IllegalArgumentException("Size of StringVector must be greater than Zero");
    _arrayOfStrings = new String[_size];
  }
  
  
  /**
   * This method returns a copy of the current StringVector
   */  
  public StringVector duplicate(){
    StringVector result;
    
    // The copy's capacity equals the current count exactly, or one for an empty vector, so its next
    // add doubles it: a copy of 3 elements has capacity 3, and its fourth add grows it to 6.
    result = new StringVector(Math.max(_nroElements, 1));
    for (int i=0; i<_nroElements; i++)
      result._arrayOfStrings[i] = _arrayOfStrings[i];
    result._nroElements = _nroElements;
    return result;
  }
  
  
  /**
   * returns true if this StringVector contains X string.
   * the search is not case sensitive
   */
  public boolean contains(String X){
    boolean result = false;
    
    // Stops at the first match and compares from the stored element's side, so "ABC" matches
    // "abc".
    for (int i=0; !result && i<_nroElements; i++){
      if (_arrayOfStrings[i].equalsIgnoreCase(X)){
        result = true;
      }
    }
    return result;
  }
  
  
  /**
   * Utility method used to dynamically resize the array-of-strings.
   * The capacity is doubled.
   */
  private  final synchronized void resizeStringVector(){
    String[] auxArray = _arrayOfStrings;
    // For example, capacity 10 becomes 20, and the first 10 slots are copied across in order.
    _arrayOfStrings = new String[2*_size];
    for (int i=0; i< _size; i++)
      _arrayOfStrings[i] = auxArray[i];
    _size = 2*_size;
  }
    
  /**
   * Returns the element in the Vector with at the X position (zero based)
   */
  public synchronized String getElementAt(int X){
    // The bounds come from the element count, not the capacity, so an index inside the array but
    // past the last added element still throws.
    if (X >= _nroElements || X < 0) throw new ArrayIndexOutOfBoundsException();
    return _arrayOfStrings[X];
  }
  
  
  /**
   * returns the number of elements in this StringVector
   */
  public synchronized int getNumberOfElements(){
    return _nroElements;
  }
  
  
  /**
   * This method sets all the elements in the array to null and make _nroElements = 0.
   * This method does not change the structure of the underlying array, just remove all
   * the elements from it.
   */ 
  public synchronized void removeAll(){
    // Only used slots are nulled, so the array holds no stale references, and later adds reuse the
    // same capacity without resizing.
    for (int i = 0; i < _nroElements; i++)
      _arrayOfStrings[i] = null;
    _nroElements = 0;
  }

  
  /**
   * This method adds an string to the end of the Vector increasing its size if necesary.
   */
  public synchronized void addElement(String X){
    // The count can never exceed the capacity, so equality is the only full state, and resizing
    // first keeps the post-increment index inside the array.
    if (_nroElements == _size) resizeStringVector();
    _arrayOfStrings[_nroElements++] = X;
  }


}
