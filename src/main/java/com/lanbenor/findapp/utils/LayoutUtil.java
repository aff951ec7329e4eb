/*
 * Adds RelativeLayout rules to a view's existing layout params and sets them back on the view so
 * the change is applied. The view's params must be RelativeLayout.LayoutParams, or the cast throws
 * ClassCastException.
 */
package com.lanbenor.findapp.utils;

import android.view.View;
import android.widget.RelativeLayout;

public class LayoutUtil {
	
	public static void setRelativeLayoutParmsRule(View view,int... rules){
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) view
		.getLayoutParams();
		if(rules!=null&&rules.length>0){
			for(int i=0;i<rules.length;i++){
				rl.addRule(rules[i]);
			}
		}
		view.setLayoutParams(rl);
	}
	
	public static void addRelativeLayoutParmsAnchorRule(View view,int rule1,int anchor){
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) view
		.getLayoutParams();
		// A positive anchor ties the rule to that sibling view id. 0 or a negative value adds the
		// rule on its own, with no anchor.
		if(anchor>0){
			rl.addRule(rule1,anchor);
		}else{
			rl.addRule(rule1);
		}
		view.setLayoutParams(rl);
	}
	

	
}
