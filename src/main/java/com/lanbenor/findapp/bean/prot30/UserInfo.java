/*
 * Serializable user summary: id, nickname, avatar, fan count, subscribed flag, int type and score,
 * and signature. SubscribeInfo takes its id and nickName, and UserDetailInfo extends it.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

/**
 * 用户基本信息
 * 
 * 
 */
public class UserInfo implements Serializable {
	
    public String id;
    public String nickName;
    public String avatar;
    public UserCountInfo fans;
    public boolean hasSub;
    public int type;
    public int score;
    public String signature;
   
}
