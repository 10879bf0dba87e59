/*
 * Runs a method on a target object in its own thread, times it, and reports completion by
 * reflection through Invocator. The constructor fixes the target, job name, method name and
 * optional XML input, and setNotifier must be called before start. After run, getResult holds the
 * XML the method returned.
 */
package com.prisavex.basiclibrary;

public class Batch extends Thread {

	Object instance = null ;
	Notificator notifier = null ;
	String name = null ;
	String method = null ;
	XML data = null ;
	XML result = null ;
		
	public Batch(Object instance,String name,String method,XML data) {
		this.instance = instance ;
		this.name = name ;
		this.method = method ;
		this.data = data ;
	}
	
	public void setNotifier(Notificator object) {
		this.notifier = object ;
	}
	


	public String getID() {
		return name ;
	}

	public XML getResult() {
		return result ;
	}
	
	
	public boolean is( String name) {
		if ( this.name.equalsIgnoreCase(name) )
			return true ;
		else
			return false ;
	}
		
	public void run() {

		long t = System.currentTimeMillis() ;
		
		Object obj = null ;
		if ( data == null )
			obj = Invocator.invoke(instance, method) ;
		else
			obj = Invocator.invoke(instance, method,data) ;

		
		t = System.currentTimeMillis()-t ;
		
		// Only an XML return value is kept, with an added time entry in milliseconds; any other
		// return leaves result null.
		if ( obj != null ) {
			if ( obj instanceof XML ) {
				result = (XML)obj ;
				result.setValue("time", t);
			}
		}
		
		// The finish event is offered under four method names and argument lists, first to the
		// notifier if one is set and then to the target itself.
		if ( notifier != null ) {
			Invocator.invoke(notifier, "processFinished",this) ;
			Invocator.invoke(notifier, "onProcessFinished",this) ;
			Invocator.invoke(notifier, "onProcessFinished",this,result) ;
			Invocator.invoke(notifier, "onProcessFinished",name,result) ;
		}

		Invocator.invoke(instance, "processFinished",this) ;
		Invocator.invoke(instance, "onProcessFinished",this) ;
		Invocator.invoke(instance, "onProcessFinished",this,result) ;
		Invocator.invoke(instance, "onProcessFinished",name,result) ;
	}
	
	
	
   }
