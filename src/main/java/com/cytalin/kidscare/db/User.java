/*
 * Maps one row of the user table and holds its SQL: onCreate builds the table and seeds a reserved
 * entry, and onUpgrade adds the timer column. Dao copies userName, imagePath and timer between
 * instances and rows. The image is stored as a string and exposed as a Uri.
 */
package com.cytalin.kidscare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cytalin.kidscare.R;

import java.io.Serializable;

public class User implements Serializable{
	public static final String TABLE_NAME = "user";
	
	public static final String USER_ID = "_id";
	public static final String USER_NAME = "user_name";
	public static final String IMAGE_PATH = "image_path";
	public static final String TIMER = "timer";
	
	private static final String DATABASE_CREATE = "create table "
		+ TABLE_NAME + " (" + USER_ID + " integer primary key autoincrement, "
			+ USER_NAME + " text not null, " + IMAGE_PATH + " text, "
			+ TIMER + " integer);";
	/**
	 * Id of the reserved row that onCreate inserts. Its name comes from the add_user string
	 * resource, and it has no image or timer.
	 */
	public static final long ADD_USER_ID = 0;

	private Long userId;
	private String userName;
	private String imagePath;
	/**
	 * A primitive, so a new User has timer 0 until it is set.
	 */
	private int timer;

	public User() {
	}

	public static void onCreate(SQLiteDatabase database, Context context) {
		database.execSQL(DATABASE_CREATE);
		
		// Reserved row that stands for the "add user" entry
		ContentValues add_user_values = new ContentValues();
		add_user_values.put(USER_ID, ADD_USER_ID);
		add_user_values.put(USER_NAME, context.getResources().getString(R.string.add_user));
		database.insert(TABLE_NAME, null, add_user_values);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE " + TABLE_NAME  + " ADD " + TIMER + " integer");
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public Uri getImageUri(){
		Uri res = null;
		if (this.imagePath != null){
			res = Uri.parse(this.imagePath);
		}
		return res;
	}
	
	/**
	 * A null Uri is ignored, so this cannot clear a path that is already set.
	 */
	public void setImageUri(Uri imageUri){
		if (imageUri != null){
			this.imagePath = imageUri.toString();	
		}
	}

	/**
	 * Protected, which lets Dao in the same package store and restore the raw string.
	 */
	protected String getImagePath() {
		return imagePath;
	}

	protected void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getTimer() {
		return timer;
	}

	public void setTimer(int timer) {
		this.timer = timer;
	}

}
