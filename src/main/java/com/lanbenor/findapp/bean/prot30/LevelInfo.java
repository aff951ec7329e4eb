/*
 * Four ints: current, score, currentLevelScore and nextLevelScore; UserDetailInfo holds one of
 * these.
 */
package com.lanbenor.findapp.bean.prot30;

public class LevelInfo {
	
	public int current;
	public int nextLevelScore;
	public int currentLevelScore;
	public int score;

}
