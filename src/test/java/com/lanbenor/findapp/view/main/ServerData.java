package com.lanbenor.findapp.view.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanbenor.findapp.AppRun;

import java.lang.reflect.Field;

/**
 * What the stand-in server that AppRun started holds, read and changed under its lock as its routes
 * do: the server has no public way to it.
 */
public class ServerData {

	/** A copy of one of the store's tables. */
	public static JsonArray table(String name) {
		Object store = store();
		synchronized (store) {
			return db(store).getAsJsonArray(name).deepCopy();
		}
	}

	/** Puts the record under key (as the seed's "upgrade"); returns the one it replaces. */
	public static JsonObject put(String key, JsonObject record) {
		Object store = store();
		synchronized (store) {
			JsonObject old = db(store).getAsJsonObject(key);
			db(store).add(key, record);
			return old;
		}
	}

	private static Object store() {
		try {
			Object server = field(AppRun.class, "server").get(null);
			return field(server.getClass(), "store").get(server);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static JsonObject db(Object store) {
		try {
			return (JsonObject) field(store.getClass(), "db").get(store);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
