/*
 * Stores one JSON string as a row, with the string as its key.
 */
package com.wbtech.ums.dao;

import com.j256.ormlite.field.DatabaseField;

public class EventInfo {

	@DatabaseField(id = true)
	public String jsonString;

}
