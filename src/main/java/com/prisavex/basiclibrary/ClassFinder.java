/*
 * Finds and defines Java classes at run time from .class files under the bin directory and creates
 * instances of them. A file there is read as bytes and handed to defineClass; with no file there,
 * getCLass falls back to Class.forName. Instances are built with the no-argument constructor.
 * Every failure gives null, with some failures logged.
 */
package com.prisavex.basiclibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Class loader.
 * 
 *
 */

public class ClassFinder extends ClassLoader {
  

	
 
    /**
     * Reaches ClassLoader's protected defineClass by reflection, so the bytes are defined in the
     * loader given instead of in a ClassFinder.
     */
    public static Class<?> loadClass(byte[] code, ClassLoader loadInto) 
            throws InvocationTargetException {
        try {
            Method m = ClassLoader.class.getDeclaredMethod(
                "defineClass", byte[].class, int.class, int.class);
            m.setAccessible(true);
            return (Class<?>) m.invoke(loadInto, code, 0, code.length);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

	
	public ClassFinder()
	{}
	
	
	
    public Class findClass(String name)
    {
        // The class is looked for only as bin/name.class, with the name used as given.
        byte[] b = loadClassData(name);
        if ( b == null ) {
         return null ;
        }
        
        return defineClass(name, b, 0, b.length);
    }

    
    /**
     * Defines the class from bytes already in hand, skipping the file lookup.
     */
    public Class findClass(String name,byte[] b ) {
    	
        return defineClass(name, b, 0, b.length);
        
    }
    
    
    public Object getInstance(String name,byte[] b )
    {
 
    	Class c = findClass(name,b) ;
		try {
			return c.newInstance() ;
		} catch (InstantiationException ex) {
			Logger.getLogger(ClassFinder.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(ClassFinder.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		return null ;
		
    	
    }

	
	public static void trace(Object obj) {
		System.out.println(obj.toString());
	}


	
	 private byte[] loadClassData(String name)
	 {
		
		String path = "bin/" + name + ".class" ;
		byte [] b = readFile(path) ;
		if ( b == null )
			trace("NOT FOUND " + path) ; 
		else 
			trace("FOUND " + path) ;
		
		return b ;
 
	 }
	 
	 
	 
	 public static byte [] readFile( String file ) {
		 
		 FileInputStream in = null ;
		 try {
			 
			 File f = new File(file) ;
			 if ( ! f.exists() )
				 return null ;
			 
			 if ( f.isDirectory() )
				 return null ;
			 
			in = new FileInputStream(file) ;
			long length = f.length() ;
   
			// A read may return fewer bytes than asked, so the loop resumes at offset nr until the
			// file length is reached or the stream ends.
			byte [] b = new byte [(int)length] ;
			int nb = b.length ;
			int nr = 0 ;
			int nc = 0 ;
			while ( nr < length) {
				nc = in.read(b, nr, nb - nr) ;
				if ( nc < 0 )
					break ;
			    nr += nc ;
			}
			
			in.close() ;
			return b ;
			
		 }
		 catch (IOException e) {
			 e.printStackTrace() ;
			 try {
				 if ( in != null )
					 in.close() ;
			 }
			 catch (IOException ex) {
			 }
		 }
		 
		 return null ;
		 
	 }
 
	 public static Object getClassForName(String id) {
		 
		 Class c = null ;
		 Object o = null ;
		try {
			 trace("LOADING CLASS " + id) ;
			ClassLoader.getSystemClassLoader() ;
			// Uses the normal class path; a missing class returns null, while a failed
			// instantiation is logged and also returns null.
			c = Class.forName(id) ;
			
		} catch (ClassNotFoundException e1) {
			return null ;
		}
				
		try {
			o = c.newInstance() ;
		} catch (InstantiationException | IllegalAccessException e) {
			Logger.getLogger(ClassFinder.class.getName()).log(Level.SEVERE, null, e);
		}
			
		return o ;

	 }
 
	 
	 public static boolean exists(String name) {
		 
		String path = "bin/" + name + ".class" ;
			 
		File f = new File(path) ;
		return f.exists() ;
			 
	 }
	 
	 
	 public static ClassInstance getClassInstance(String name) {
		 
		String path = "bin/" + name + ".class" ;
			 
		File f = new File(path) ;
		// A loader defines each class name only once, so a new ClassFinder per call lets the
		// current bytes in bin be defined afresh each time.
		ClassFinder cf = new ClassFinder() ;


		try {
			Class c = cf.findClass(name) ;
			if ( c == null )
				return null ;
			Object instance = c.newInstance() ;
			return new ClassInstance(f,instance) ;
		} catch (InstantiationException ex) {
			Logger.getLogger(ClassFinder.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(ClassFinder.class.getName()).log(Level.SEVERE, null, ex);
		}
			
		return null ;
			
			 
	 }
	 
	 
	 public static Object getCLass(String name) {
		 
		 boolean exists = exists(name) ;
		 Object obj = null ;
		 
		 if ( ! exists ) {
			  obj = getClassForName(name) ;
			  return obj ;
		 }


		 	try {

		 		Class old = Class.forName(name) ;
		 		old.getClasses() ;
		 		
		      } catch (ClassNotFoundException ex) {
		        Logger.getLogger(ClassFinder.class.getName()).log(Level.SEVERE, null, ex);
		      }
		 	

		 	
		 	
			// findClass is called directly rather than loadClass, so the parent loader is not
			// asked first and the file in bin is always the one defined.
			ClassFinder cf = new ClassFinder() ;
			
			try {
				Class c = cf.findClass(name) ;
				
				
				obj = c.newInstance() ;
				return obj ;
			} catch (InstantiationException ex) {
				Logger.getLogger(ClassFinder.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IllegalAccessException ex) {
				Logger.getLogger(ClassFinder.class.getName()).log(Level.SEVERE, null, ex);
			}
			
			return obj ;
			 
	 }
	 
	 
}
