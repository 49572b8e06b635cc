/*
 * Shows a gallery of users loaded from the database off the UI thread and routes each tap. The
 * add-user tile opens the user editor. Any other user opens that user's app grid only once a
 * parental password exists; otherwise the parental-control settings open instead. The
 * parental-control button needs two taps in a row. Every return from the editor or the parental
 * screens reloads the gallery through initView and InitAsyncTask.
 */
package com.cytalin.kidscare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.Toast;

import com.cytalin.kidscare.db.Dao;
import com.cytalin.kidscare.db.User;

import java.util.List;

public class KidsCareActivity extends Activity {
	
	/**
	 * Request codes that let onActivityResult tell apart results from the user editor and from the
	 * parental-control screens.
	 */
	protected static final int EDIT_USER_CODE = 1;
	protected static final int PARENTAL_CONTROLS = 2;

	/**
	 * Passed to AppRater.app_launched; nothing in this class changes it.
	 */
	private static boolean IS_AMAZON_APP = false;
	
	private Gallery gallery;
	private KidsCareApp kidsCareApp;
	
	/**
	 * Two-tap guard for the parental-control button: the first tap only sets this and shows a
	 * warning, and the second clears it and opens the controls. initView clears it, so each reload
	 * restarts the count.
	 */
	private boolean parentalControlButtonClicked = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.kidsCareApp = (KidsCareApp)getApplication();
		
		setContentView(R.layout.main);

        gallery = (Gallery) findViewById(R.id.gallery);
        // The users load asynchronously, so the gallery stays empty until
        // InitAsyncTask.onPostExecute sets its adapter.
        initView();

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The gallery's item id is either the add-user marker or a real user id, which is
                // passed on unchanged as the grid's userId extra.
                if (id == User.ADD_USER_ID) {
                    Intent intent = new Intent(KidsCareActivity.this, EditUserActivity.class);
                    intent.putExtra("com.cytalin.kidscare.EditUserActivity.userId", 0l); // create new user
                    startActivityForResult(intent, EDIT_USER_CODE);
                } else {
                	// users may only log in once a parental password has been set
                	if (kidsCareApp.hasPassword()) {
	                	Intent intent = new Intent(KidsCareActivity.this, ApplicationsGridViewActivity.class);
	                	intent.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.userId", id); // id is userId
	                	// Finishing right after starting the grid removes this chooser, so it is
	                	// not left behind the grid.
	                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                	startActivity(intent);
	
	                	finish();
                	} else {
                		// Without a password a user cannot log in; the toast explains this, and
                		// the settings screen opens with the parentalControlSettings extra.
                		Toast.makeText(KidsCareActivity.this, R.string.error_passord_required, Toast.LENGTH_SHORT).show();
                		KidsCareActivity.this.launchParentalControlsIntent();
                	}
                }
            }
        });
        
        Button parentalControlButton = (Button)findViewById(R.id.parentalControlButton);
        parentalControlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (parentalControlButtonClicked) {
					parentalControlButtonClicked = false;
					
					Intent intent = new Intent(KidsCareActivity.this, ParentalControlTabActivity.class);
				    startActivityForResult(intent, PARENTAL_CONTROLS);
				} else {
					parentalControlButtonClicked = true;
					Toast.makeText(KidsCareActivity.this, R.string.warning_child_lock, Toast.LENGTH_SHORT).show();
				}
			}
        });
        
    }
	
	private void initView() {
		this.parentalControlButtonClicked = false;
		
		new InitAsyncTask(gallery).execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a user is saved, the gallery reloads only if a password exists. Otherwise the
		// settings screen is forced, and its PARENTAL_CONTROLS result reloads the gallery
		// afterwards.
		if (requestCode == EDIT_USER_CODE && resultCode == RESULT_OK) {
			if(this.kidsCareApp.hasPassword()) {
				initView();
			} else {
				launchParentalControlsIntent();
			}	
		} else if (requestCode == PARENTAL_CONTROLS) {
			initView();
		}
	}
	
	private void launchParentalControlsIntent() {
		Intent intent = new Intent(KidsCareActivity.this, ParentalControlTabActivity.class);
		intent.putExtra("parentalControlSettings", true);
	    startActivityForResult(intent, PARENTAL_CONTROLS);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	
	/**
	 * Shows a progress dialog, reads all users through Dao on a background thread, then installs
	 * them as the gallery's adapter and may show the update prompt.
	 */
	private class InitAsyncTask extends AsyncTask<Void, Void, List<User>> {
		private Gallery gallery;
		private ProgressDialog dialog;

		public InitAsyncTask(final Gallery gallery) {
			super();
			this.gallery=gallery;
		}
		
		@Override
		protected void onPreExecute() {
	        dialog = ProgressDialog.show(KidsCareActivity.this, "",
	        		KidsCareActivity.this.getResources().getString(R.string.loading));
			
		}
		
		@Override
		protected List<User> doInBackground(Void... params) {
			// The Dao is opened and closed within this one call, so no database handle outlives
			// the query.
			Dao dao = new Dao(getApplicationContext());
		    List<User> users = dao.getUsers();
		    dao.close();
			return users;
		}
		
		@Override
		protected void onPostExecute(List<User> users) {
			// Any exception in this block is swallowed, so a failure leaves the gallery without a
			// new adapter and shows no dialog.
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				gallery.setAdapter(new UserImageAdapter(
						KidsCareActivity.this, users));
				// The prompt appears only on launches where AppRater.app_launched returns true.
				if (AppRater.app_launched(KidsCareActivity.this, IS_AMAZON_APP)) {
					showUpdateDialog();
				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * Choosing yes stores startup-on-reboot as true and opens the parental settings. Choosing
		 * no only closes the dialog.
		 */
		private void showUpdateDialog() {
			AlertDialog updateDialog = new AlertDialog.Builder(KidsCareActivity.this).create();
			 
			updateDialog.setMessage(KidsCareActivity.this.getResources().getString(R.string.popup_update_test));
			updateDialog.setButton(KidsCareActivity.this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	
				 public void onClick(DialogInterface dialog, int which) {
					 SharedPreferences.Editor edit = KidsCareActivity.this.getSharedPreferences(KidsCareApp.PARENTAL_CONTROL_PREFERENCES, MODE_PRIVATE).edit();
					 edit.putBoolean(KidsCareApp.PARENTAL_CONTROL_STARTUP_ON_REBOOT, true);
					 // commit writes synchronously, so the flag is stored before the settings
					 // screen starts.
					 edit.commit();
		             Intent intent = new Intent(KidsCareActivity.this, ParentalControlTabActivity.class);
		             intent.putExtra("parentalControlSettings", true);
				     startActivityForResult(intent, PARENTAL_CONTROLS);
				}
	
			});
			updateDialog.setButton2(KidsCareActivity.this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	
			    public void onClick(DialogInterface dialog, int which) {
			    	return;
			}
			
			});

			updateDialog.show();
		}
	}
}
