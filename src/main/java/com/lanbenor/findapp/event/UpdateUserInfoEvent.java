/*
 * Holds one RegisterResult object, which is stored exactly as passed.
 */
package com.lanbenor.findapp.event;

import com.lanbenor.findapp.bean.prot30.RegisterResult;

public class UpdateUserInfoEvent {
	
    public RegisterResult register;
    
    public UpdateUserInfoEvent(RegisterResult reg) {
    	register = reg;
    }
}
