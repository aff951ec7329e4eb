/*
 * Holds a subject summary of strings, ints and flags that can travel through an Android Parcel. It
 * is built either from explicit values or from a Parcel, and writeToParcel writes the fields in
 * exactly the order the Parcel constructor reads them, so both must change together.
 */
package com.lanbenor.findapp.bean.subject;

import android.os.Parcel;
import android.os.Parcelable;

public class LessSubjectInfo implements Parcelable {
	/**
	 * replyCnt precedes isCollected in the argument list, so callers must pass them in that order.
	 */
	public LessSubjectInfo(String subjectId, String userId, String name, String avatar, int type, String img, String p,
			String title, boolean top, boolean essence, int replyCnt, boolean isCollected) {
		this.subjectId = subjectId;
		this.userId = userId;
		this.name = name;
		this.avatar = avatar;
		this.type = type;
		this.img = img;
		this.p = p;
		this.title = title;
		this.top = top;
		this.essence = essence;
		this.isCollected = isCollected;
		this.replyCnt = replyCnt;
	}

	public String subjectId;
	public String userId;
	public String name;
	public String avatar;
	public int type;
	public String img;
	public String p;
	public String title;
	public boolean top;
	public boolean essence;
	public boolean isCollected;
	public int replyCnt;

	/**
	 * Reads fields in the order writeToParcel wrote them.
	 */
	public LessSubjectInfo(Parcel source) {
		subjectId = source.readString();
		userId = source.readString();
		name = source.readString();
		avatar = source.readString();
		type = source.readInt();
		img = source.readString();
		p = source.readString();
		title = source.readString();
		// Booleans travel as ints and only 1 reads back as true, so top=true is written as 1 and
		// restored as true.
		top = source.readInt() == 1;
		essence = source.readInt() == 1;
		isCollected = source.readInt() == 1;
		replyCnt = source.readInt();
	}

	public static final Creator<LessSubjectInfo> CREATOR = new Creator<LessSubjectInfo>() {

		@Override
		public LessSubjectInfo[] newArray(int size) {
			return new LessSubjectInfo[size];
		}

		@Override
		public LessSubjectInfo createFromParcel(Parcel source) {
			return new LessSubjectInfo(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(subjectId);
		dest.writeString(userId);
		dest.writeString(name);
		dest.writeString(avatar);
		dest.writeInt(type);
		dest.writeString(img);
		dest.writeString(p);
		dest.writeString(title);
		// Writes isCollected before replyCnt, matching the read order rather than the
		// constructor's argument order.
		dest.writeInt(top ? 1 : 0);
		dest.writeInt(essence ? 1 : 0);
		dest.writeInt(isCollected ? 1 : 0);
		dest.writeInt(replyCnt);
	}
}
