/*
 * Holds a device's id, name and screenshot strings and moves them through an Android Parcel, with
 * writeToParcel writing them in the order the Parcel constructor reads them.
 */
package com.lanbenor.findapp.bean.subject;

import android.os.Parcel;
import android.os.Parcelable;

public class SmartDevices implements Parcelable { 
	public String id; 
	public String name; 
	public String screenshot; 
	public SmartDevices(Parcel source) { 
		id = source.readString();  
		name = source.readString();  
		screenshot = source.readString();  
	} 
	public SmartDevices(String id, String name, String screenshot) { 
		this.id = id; 
		this.name = name; 
		this.screenshot = screenshot; 
	} 
	/**
	 * CREATOR lets Parcel rebuild instances and arrays through the Parcel constructor.
	 */
	public static final Creator<SmartDevices> CREATOR = new Creator<SmartDevices>() { 
		public SmartDevices createFromParcel(Parcel source) { 
			return new SmartDevices(source); 
		} 
		public SmartDevices[] newArray(int size) { 
			return new SmartDevices[size]; 
		}
	}; 
	@Override 
	public int describeContents() { 
		return 0; 
	} 
	@Override 
	public void writeToParcel(Parcel dest, int flags) { 
		// Order must stay id, name, screenshot.
		dest.writeString(id); 
		dest.writeString(name); 
		dest.writeString(screenshot); 
	}
}
