/*
 * Serializable holder for a single brand name, listed by prot30 ChannelInfo.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

//品牌
public class BrandInfo implements Serializable {
	
    public String name;
    
}
