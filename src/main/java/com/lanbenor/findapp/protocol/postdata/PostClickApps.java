/*
 * Holds cat, origin and objId values, which the constructor takes in that order.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostClickApps {
	
	public String objId;
	
	public int origin;
	
	public int cat;
	
	public PostClickApps(int cat,int origin, String objId) {
		this.cat = cat;
		this.origin = origin;
		this.objId = objId;
	}
}
