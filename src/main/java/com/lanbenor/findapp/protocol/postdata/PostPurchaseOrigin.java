/*
 * Holds an origin code and the objId it refers to; origin is the first argument.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostPurchaseOrigin {
	
	public String objId;
	
	public int origin;
	
	public PostPurchaseOrigin(int origin, String objId) {
		this.origin = origin;
		this.objId = objId;
	}
}
