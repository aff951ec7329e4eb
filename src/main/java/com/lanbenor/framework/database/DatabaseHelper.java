/*
 * Keeps the database name, version and config file in static fields, so setDatabaseParameter must
 * run before the first DatabaseHelper is built. The constructor passes these values to
 * OrmLiteSqliteOpenHelper, together with the config stream from assets. Only the AndroidApps table
 * is created. Any version change drops and recreates it, losing its rows.
 */
package com.lanbenor.framework.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lanbenor.findapp.bean.prot30.AndroidApps;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * 数据库帮助类：库名、版本和OrmLite表配置文件（assets下，可无）由setDatabaseParameter设置，
 * 经OpenHelperManager.getHelper(context, DatabaseHelper.class)取得。
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static String databaseName;
	/**
	 * If setDatabaseParameter is never called, the version stays 1 and databaseName stays null,
	 * which SQLiteOpenHelper treats as an in-memory database.
	 */
	private static int databaseVersion = 1;
	private static String databaseConfig;

	/**
	 * 设置数据库参数，须在第一次取得helper之前调用
	 */
	public static void setDatabaseParameter(String name, int version, String configFile) {
		databaseName = name;
		databaseVersion = version;
		databaseConfig = configFile;
	}

	public DatabaseHelper(Context context) {
		super(context, databaseName, null, databaseVersion, openConfig(context));
	}

	/**
	 * A null or empty config name means no stream. A named asset that cannot be opened throws a
	 * RuntimeException wrapping the IOException.
	 */
	private static InputStream openConfig(Context context) {
		if (databaseConfig == null || databaseConfig.length() == 0) {
			return null;
		}
		try {
			return context.getAssets().open(databaseConfig);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, AndroidApps.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true flag ignores errors, so a missing table does not stop the recreate.
			TableUtils.dropTable(connectionSource, AndroidApps.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(db, connectionSource);
	}
}
