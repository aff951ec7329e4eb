/*
 * Serializable reaction summary: like and unlike totals, a list of click-counted items, and an int
 * score.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;
import java.util.ArrayList;

public class Attitude implements Serializable {
	
    public AttitudeCountInfo count;
    public ArrayList<AttitudeItem> items;
    public int score;
    
}
