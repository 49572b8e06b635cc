/*
 * Opens the kidscare SQLite database through an inner helper and serves user and app reads and
 * writes on one shared writable handle. On first open the helper creates the user table with its
 * reserved row, then the app table, and it passes upgrades on to User and App. Every method except
 * getUsersCursor catches and drops exceptions, so a failure shows up as an empty result or a
 * silent no-op. close must come last, because later calls fail inside those catches.
 */
package com.cytalin.kidscare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class Dao {

	public class DbHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "kidscare";
		/**
		 * Raising this runs onUpgrade on existing installs, where User.onUpgrade adds the timer
		 * column.
		 */
		private static final int DATABASE_VERSION = 2;
		private Context context;

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			User.onCreate(database, context);
			App.onCreate(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			User.onUpgrade(db, oldVersion, newVersion);
			App.onUpgrade(db, oldVersion, newVersion);
		}
	}
	
	private SQLiteDatabase db;
	
	public Dao(Context context){
		 DbHelper dbHelper = new DbHelper(context);
		 db = dbHelper.getWritableDatabase();
	}
	
    /**
     * A null userId inserts a new user and any other id updates that row. Exceptions are caught
     * and dropped, so the caller gets no failure signal; the transaction then rolls the whole save
     * back, so the stored app rows are not lost.
     */
    public void persistUser(User user, ArrayList<App> apps){
    	ContentValues userValues = new ContentValues();
    	userValues.put(User.USER_NAME, user.getUserName());
    	userValues.put(User.IMAGE_PATH, user.getImagePath());
    	userValues.put(User.TIMER, user.getTimer());

    	db.beginTransaction();
    	try{
			Long userId = user.getUserId();
			
			if (userId == null) {
				// insert returns the new row id, which then keys the app rows written below.
				userId = db.insert(User.TABLE_NAME, null, userValues);
			}else{
				StringBuilder where = new StringBuilder().append(User.USER_ID).append("=").append("?");
				String[] whereArgs = new String[]{Long.toString(userId)};
				db.update(User.TABLE_NAME, userValues, where.toString(), whereArgs);
			}
			
			// Replace the user's app list with the given one
			if (apps != null) {
				// A null list leaves the stored apps untouched, while an empty list deletes them
				// all and inserts none.
				StringBuilder deleteAppWhere = new StringBuilder().append(App.USER_ID).append("=").append("?");
				String[] deleteAppWhereArgs = new String[]{Long.toString(userId)};
				db.delete(App.TABLE_NAME, deleteAppWhere.toString(), deleteAppWhereArgs);
				
				// One ContentValues is reused: user_id is set once, and name and package are
				// overwritten on each pass. insertOrThrow makes a failing row throw, which skips
				// setTransactionSuccessful and rolls back the user save too.
				ContentValues appContentValues = new ContentValues();
				appContentValues.put(App.USER_ID, userId);
				for (App app : apps) {
					appContentValues.put(App.PACKAGE_NAME, app.getPackageName());
					appContentValues.put(App.NAME, app.getName());
					db.insertOrThrow(App.TABLE_NAME, null, appContentValues);
				}
			}
			db.setTransactionSuccessful();
		}catch(Exception e){

		}finally{
			db.endTransaction();
		}
    }
    
    /**
     * Removes only the user row, and app rows with that user_id stay in the app table.
     */
    public void delete(long id) {
		try{
			StringBuilder where = new StringBuilder().append(User.USER_ID).append("=").append("?");
			String[] whereArgs = new String[]{Long.toString(id)};
			db.delete(User.TABLE_NAME, where.toString(), whereArgs);
		}catch(Exception e){

		}
    }
    
	public List<User> getUsers(){
		ArrayList<User> users = new ArrayList<User>();
		Cursor cursor = null;
		try {
			// Rows come newest id first, and timer is not selected, so returned users keep timer
			// 0.
			cursor = db.query(User.TABLE_NAME, new String[] {User.USER_ID, User.USER_NAME, User.IMAGE_PATH}, 
				null, null, null, null, User.USER_ID + " DESC");
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				User user = new User();
				user.setUserId(cursor.getLong(0));
				user.setUserName(cursor.getString(1));
				String imagePath = cursor.getString(2);
				if (imagePath != null){
					user.setImagePath(imagePath);
				}
				users.add(user);
			}
		}catch(Exception e){
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return users;
	}
	
	public ArrayList<App> getApps(Long userId){
		ArrayList<App> apps = new ArrayList<App>();
		Cursor cursor = null;
		try {
			StringBuilder where = new StringBuilder().append(App.USER_ID).append("=").append("?");
			// A null userId fails here on unboxing, and the catch then returns an empty list.
			String[] whereArgs = new String[]{Long.toString(userId)};
			cursor = db.query(App.TABLE_NAME, new String[] {App.NAME, App.PACKAGE_NAME}, 
				where.toString(), whereArgs, null, null, App.NAME);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// Only name and packageName are read, so returned apps have a null id and userId.
				App app = new App();
				app.setName(cursor.getString(0));
				app.setPackageName(cursor.getString(1));
				apps.add(app);
			}
		}catch(Exception e){
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return apps;
	}
	
	public User getUser(long userId){
		User user = null;
		Cursor cursor = null;
		try {
			StringBuilder where = new StringBuilder().append(User.USER_ID).append("=").append("?");
			String[] whereArgs = new String[]{Long.toString(userId)};

			cursor = db.query(User.TABLE_NAME, new String[] {User.USER_ID, User.USER_NAME, User.IMAGE_PATH, User.TIMER}, 
				where.toString(), whereArgs, null, null, User.USER_NAME);
			// When no row matches, moveToFirst returns false and getLong throws after the User is
			// created. The caller then gets an empty User rather than null, and null comes back
			// only if the query itself throws.
			cursor.moveToFirst();
			user = new User();
			user.setUserId(cursor.getLong(0));
			user.setUserName(cursor.getString(1));
			String imagePath = cursor.getString(2);
			if (imagePath != null){
				user.setImagePath(imagePath);
			}
			user.setTimer(cursor.getInt(3));
		}catch(Exception e){	
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return user;
	}
	
	/**
	 * Unlike the other reads, this returns the open cursor, so the caller must close it and query
	 * errors reach the caller. The _id column lets it back a CursorAdapter.
	 */
	public Cursor getUsersCursor(){
		return db.query(User.TABLE_NAME, new String[] {User.USER_ID, User.USER_NAME, User.IMAGE_PATH}, 
				null, null, null, null, User.USER_NAME);
	}
	
	public void close(){
		try{
			if (db != null) {
				db.close();
			}
		}catch(Exception e){
		}
	}
}
