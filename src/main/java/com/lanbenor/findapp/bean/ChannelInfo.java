/*
 * Holds a name, an int icon id and a Class. The constructor sets all three together, and they are
 * read back as public fields.
 */
package com.lanbenor.findapp.bean;

public class ChannelInfo {
	public String name ;
	public int iconId ;

	public Class clazz ;
	public ChannelInfo ( String name , int iconId , Class clazz ) {
		this.name = name ;
		this.iconId = iconId ;
		this.clazz = clazz ;
	}
}
