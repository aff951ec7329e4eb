/*
 * Holds an app's id, name, icon and apkUrl strings, filled either by copying an AndroidApps or by
 * reading a Parcel. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.lanbenor.findapp.bean.subject;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanbenor.findapp.bean.prot30.AndroidApps;

public class LessAndroidApp implements Parcelable {
	public String id;
	public String name;
	public String icon;
	public String apkUrl;

	public LessAndroidApp() {
	}

	/**
	 * Copies the four references; a null argument throws NullPointerException.
	 */
	public LessAndroidApp(AndroidApps androidApps) {
		this.id = androidApps.id;
		this.name = androidApps.name;
		this.icon = androidApps.icon;
		this.apkUrl = androidApps.apkUrl;
	}

	public LessAndroidApp(Parcel source) {
		id = source.readString();
		name = source.readString();
		icon = source.readString();
		apkUrl = source.readString();
	}

	public static final Creator<LessAndroidApp> CREATOR = new Creator<LessAndroidApp>() {

		@Override
		public LessAndroidApp[] newArray(int size) {
			return new LessAndroidApp[size];
		}

		@Override
		public LessAndroidApp createFromParcel(Parcel source) {
			return new LessAndroidApp(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order matches the Parcel constructor; reordering either side mixes up fields.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(icon);
		dest.writeString(apkUrl);
	}
}
