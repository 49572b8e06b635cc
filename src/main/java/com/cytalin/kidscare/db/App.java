/*
 * Maps one row of the app table, which links an app's package and display name to a user through
 * user_id. The helper calls the static onCreate and onUpgrade to build and migrate the table, and
 * instances carry rows between Dao and its callers. Equality and hashing use id, name and
 * packageName but never userId, so two apps that differ only in owner are equal.
 */
package com.cytalin.kidscare.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class App implements Serializable {
	public static final String TABLE_NAME = "app";
	
	public static final String ID = "_id";
	public static final String USER_ID = "user_id";
	public static final String NAME = "name";
	public static final String PACKAGE_NAME = "package_name";
	
	/**
	 * user_id may be null, but name and package_name are not null, so an insert with either unset
	 * fails.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME + " (" + 
			ID + " integer primary key autoincrement, " + 
			USER_ID + " integer, " + 
			NAME + " text not null, " + 
			PACKAGE_NAME + " text not null);";
	
	private Long id;
	private Long userId;
	private String name;
	private String packageName;
	
	public App(){}
	
	public App(String name, String packageName){
		this.name = name;
		this.packageName = packageName;
	}

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	
	/**
	 * Does nothing, so the app table keeps the same schema across database versions.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean res = true;
		if (this == o) {
			return true;
		}
		if (!(o instanceof App)) {
			return false;
		}
		App app = (App) o;
		// Two nulls count as equal, and one null or unequal values set res to false. Apps read by
		// Dao.getApps have a null id, so they compare by name and package alone.
		if ((id != null || app.id != null) && (id == null || app.id == null || !id.equals(app.id))) {
			res =  false;
		}
		if ((name != null || app.name != null) && (name == null || app.name == null || !name.equals(app.name))) {
			res =  false;
		}
		if ((packageName != null || app.packageName != null) && (packageName == null || app.packageName == null || !packageName.equals(app.packageName))) {
			res =  false;
		}
		return res;
	}

	@Override
	public int hashCode() {
		int res = 0;
		int scal = 31;
		res = (id != null ? id.hashCode() : 0);
		res = res * scal + (name != null ? name.hashCode() : 0);
		res = res * scal + (packageName != null ? packageName.hashCode() : 0);
		return res;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
