/*
 * Serializable pair of int counters, like and unlike, both 0 until set.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

public class AttitudeCountInfo implements Serializable {
	
    public int like;
    public int unlike;

}
