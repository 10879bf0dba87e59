/*
 * Pairs the class file a class came from with an instance built from it.
 */
package com.prisavex.basiclibrary;

import java.io.File;

public class ClassInstance {
	
	public File f ;
	public Object instance ;
	
	
	public ClassInstance(File f,Object instance) {
		this.f = f ;
		this.instance = instance ;
	}
	
	public Object getInstance() {
		return instance ;
	}

}
