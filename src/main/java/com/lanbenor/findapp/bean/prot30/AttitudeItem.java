/*
 * Serializable item with an id, a name and an int click count.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

public class AttitudeItem implements Serializable {
	
    public String id;
    public String name;
    public int clickCnt;
}
