/*
 * Keeps a process-wide list of listener objects and delivers DA status events to them by
 * reflection. addListener lazily creates the single CallBack instance, whose constructor creates
 * the shared listener Vector, then looks up the listener's public METHOD_NAME(Hashtable) method
 * and stores it. notifyListeners wraps a status key and its extra text in a one-entry Hashtable
 * and invokes every stored method in registration order. Until the first addListener call,
 * getCallBack returns null and notifyListeners does nothing.
 */
package edu.cyverix.net.slp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  This class allows objects to register for call backs on changes of the DA status. A listener must implement a
  public method named METHOD_NAME that takes a java.util.Hashtable; each notification passes a table holding a
  single entry whose key is one of the status names below and whose value is the extra information.
*/
public class CallBack {
    // name of the method the listeners must implement
    public static String METHOD_NAME = "handleSLPCallback";
    public static String DA_GOING_DOWN = "daGoingDown";
    public static String NEW_DA = "newDA";
    public static String NO_ANSWER_FROMDA = "noAnswerFromDA";
    public static String REGISTER_WITH_DA = "registerWithDA";
    public static String FAIL_REGISTER_WITH_DA = "failRegisterWithDA";
    public static String DEREGISTER_WITH_DA = "deregisterWithDA";
    public static String FAIL_DEREGISTER_WITH_DA = "failDeregisterWithDA";
    
    // the object is static
    private static CallBack _callBack = null;
    // Vector of listeners
    private static Vector _listeners = null;
    
    public static CallBack getCallBack() {
	return _callBack;
    }
    
    public static synchronized void addListener(Object obj) throws NoSuchMethodException {
	// if _callBack is null (is the first time) we will create it
	if (_callBack == null) _callBack = new CallBack();
	Method method;
	Class clazz = obj.getClass();
	Class[] arrayClass = new Class[1];
	try {
	    arrayClass[0] = Class.forName("java.util.Hashtable");
	} catch (ClassNotFoundException e) {}
	try {
	    // getMethod finds only public methods, including inherited ones, so a listener whose
	    // handler is not public is rejected with the NoSuchMethodException below.
	    method = clazz.getMethod(METHOD_NAME,arrayClass);
	    _listeners.addElement(new Listener(obj,clazz,method));
	} catch (NoSuchMethodException e) {
	    throw new NoSuchMethodException("it is imposible to register a object of the class: "+obj.getClass().toString()+" becouse it doesn't implement the method: "+METHOD_NAME+"(java.lang.String, java.lang.String)");
	}
    }
       
    public static synchronized void notifyListeners(String message, String extra) {
	if (_callBack == null) return;
	Listener l;
	Object[] arrayPara;
	// The same table instance is passed to every listener, and Hashtable refuses a null key or
	// value, so both message and extra must be non-null.
	Hashtable hash = new Hashtable();
	hash.put(message,extra);
	Enumeration enu = _listeners.elements();
	while (enu.hasMoreElements()) {
	    l = (Listener)enu.nextElement();
	    arrayPara = new Object[1];
	    arrayPara[0] = hash;
	    try {
		l._method.invoke(l._obj,arrayPara);
	    } catch (IllegalAccessException e) {
		SLPLogger.log("Impossible to call back the object: "+l._obj.getClass().toString()+" "+l._obj);
	    } catch (InvocationTargetException e) {
		SLPLogger.log("Impossible to call back the object: "+l._obj.getClass().toString()+" "+l._obj);
	    }
	}
    }
    
    private CallBack() {
	_listeners = new Vector();
    }
    
    static class Listener {
	Object _obj;
	Class _newClass;
	Method _method;
    
	private Listener(Object obj,Class cl, Method method) {
	    _obj = obj;
	    _newClass = cl;
	    _method = method;
	}
    }
    
}
