/*
 * Pairs inherited status and code with a CarouselList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.CarouselList;

public class CarouselsResponse extends Response {
	public CarouselList data;
}
