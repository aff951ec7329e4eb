/*
 * Holds an int id, two int references for a name and a picture, and a Class. The constructor sets
 * all four at once, and they are read as public fields.
 */
package com.lanbenor.findapp.bean.main;

public class FunctionItem {
	public int id ;
	public int nameId ;
	public int picId ;
	public Class clazz ;
	public FunctionItem ( int id , int nameId , int picId , Class clazz ) {
		this.id = id ;
		this.nameId = nameId ;
		this.picId = picId ;
		this.clazz = clazz ;
	}
}
