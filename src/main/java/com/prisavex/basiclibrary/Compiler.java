/*
 * Writes the given source text to java/cname.java and compiles it with the platform's system
 * compiler, printing whether the exit code was zero. With no -d option the class file lands beside
 * the source, and the method always returns null.
 */
package com.prisavex.basiclibrary;

import java.io.File;

import javax.tools.ToolProvider;

public class Compiler {

	
	
	public static String Compile( String cname,String text ) {
		
		
		File dir = new File("java") ;
		if ( ! dir.exists() )
			dir.mkdirs() ;
		
		Files.writeFile("java/"+cname+".java", text) ;
		
		javax.tools.JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
	    int results = compiler.run(null, null, null, "java/" + cname + ".java");
	    System.out.println("Success: " + (results == 0));
	      
		return null ;
		
	}
}
