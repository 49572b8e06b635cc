/*
 * Edits or creates one user: a name, a picture, a timer value and the list of allowed apps. The
 * user id from the launching intent decides between a blank new user and an asynchronous load from
 * Dao. Picking a picture or apps goes through startActivityForResult, and the choice comes back in
 * onActivityResult. Saving validates the form, copies it into the User and persists the user and
 * apps on a background task before returning RESULT_OK. The background tasks open their own Dao;
 * the activity's own Dao serves deletion and is closed in onDestroy.
 */
package com.cytalin.kidscare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cytalin.kidscare.db.App;
import com.cytalin.kidscare.db.Dao;
import com.cytalin.kidscare.db.User;

import java.util.ArrayList;

public class EditUserActivity extends Activity {

	/**
	 * Extra keys shared with SelectAppsActivity. USER_ID carries the user's id, and APPS carries
	 * the app list in both directions.
	 */
	public static final String USER_ID = "com.cytalin.kidscare.EditUserActivity.userId";
	public static final String APPS = "com.cytalin.kidscare.EditUserActivity.apps";
	/**
	 * Request codes that let onActivityResult tell the picture picker from the app selector.
	 */
	private static final int IMAGE_REQUEST_CODE = 1;
	private static final int APPS_REQUEST_CODE = 2;
	private Uri imageUri;
	private Dao dao;
	private User user;
	private ArrayList<App> apps;
	/**
	 * The button label as laid out, kept so each refresh appends the count to the base text rather
	 * than to an earlier count.
	 */
	private String selectAppsText;
	/**
	 * Set only when the app selector returns a list; onBackPressed then saves instead of leaving.
	 */
	boolean appsChanges = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dao = new Dao(this);
		setContentView(R.layout.edituser);
		// Read before any call to setSelectAppsText, which overwrites the label.
		selectAppsText = getSelectApps().getText().toString();
		setupListeners();
		loadUser((Long)this.getIntent().getExtras().get(EditUserActivity.USER_ID));
	}
	
	private void setupListeners() {

		ImageButton imageButton = getImageButton();

		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the system picker over external images; the chosen URI comes back under
				// IMAGE_REQUEST_CODE.
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, IMAGE_REQUEST_CODE);
			}
		});
		
		
		Button saveButton = (Button) findViewById(R.id.editUserSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.editUserCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		Button selectApps = getSelectApps();
		selectApps.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditUserActivity.this, SelectAppsActivity.class);
				i.putExtra(USER_ID, user.getUserId());
				// The current list goes out, possibly null for a new user, so the selector can
				// start from it.
				i.putExtra(APPS, apps);
				startActivityForResult(i, APPS_REQUEST_CODE);
			}
		});
		
		// The minutes field is editable only while the box is ticked.
		getTimerCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					getTimerMinEditText().setEnabled(true);
				} else {
					getTimerMinEditText().setEnabled(false);
				}
			}
		});
		
		ImageButton timerHelpIcon = (ImageButton) findViewById(R.id.timerIcon);
		timerHelpIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditUserActivity.this.showAlertDialog(EditUserActivity.this.getResources().getString(R.string.timer_help));
			}
		});
	}
	
	private Button getSelectApps() {
		Button selectApps = (Button) findViewById(R.id.selectAppsButton);
		return selectApps;
	}
	
	private void setSelectAppsText() {
		int size = 0;
		if (apps != null) {
			size = apps.size();
		}
		// With 3 apps and a base label L, the button reads L (3); a null list counts as 0.
		getSelectApps().setText(selectAppsText + " (" + size + ")");
	}
	
	private ImageButton getImageButton() {
		return (ImageButton) findViewById(R.id.editUserImageButton);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_user_option_menu, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.edit_user_option_delete:
			delete();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	private void delete() {
		new AlertDialog.Builder(this).setTitle(R.string.delete_user).setMessage(R.string.delete_message)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only a stored user, with a non-null and non-zero id, is deleted. For a
						// new user, confirming just closes the dialog and the screen stays open.
						if (user.getUserId() != null && user.getUserId() != 0) {
							dao.delete(user.getUserId());
							EditUserActivity.this.setResult(RESULT_OK);
							EditUserActivity.this.finish();
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	
	private void loadUser(Long userId) {
		// A null or zero id starts a blank user with the timer off, a count of zero and the
		// default picture. Otherwise the fields are filled after the background load.
		if (userId == null || userId == 0) {
			user = new User();
			disableTimer();
			setSelectAppsText();
			setDefaultUserImage();
		} else {
			(new LoadUserAsyncTask()).execute(userId);
		}
	}
	
	private void disableTimer() {
		getTimerCheckBox().setChecked(false);
		// The disabled field still shows 30, so ticking the box offers that value.
		getTimerMinEditText().setText("30");
		getTimerMinEditText().setEnabled(false);
	}
	
	private void setDefaultUserImage() {
		getImageButton().setImageResource(R.drawable.default_user);
	}
	
	private void save() {
		if (validate()) {
			EditText name = getEditUserName();
			user.setUserName(name.getText().toString());
			user.setImageUri(imageUri);
			// A ticked box whose text is not a whole number saves a timer of 0, the same as an
			// unticked box.
			if (getTimerCheckBox().isChecked()) {
				int timer = 0;
				try {
					timer = Integer.parseInt(getTimerMinEditText().getText().toString());
				} catch (NumberFormatException e) {
					
				}
				user.setTimer(timer);
			} else {
				user.setTimer(0);
			}
			
			(new SaveAsyncTask()).execute(user, apps);
		}
	}
	
	/**
	 * Checks the trimmed name first, then that at least one app is chosen. Only the first failure
	 * is shown, and the caller goes on only when this returns true.
	 */
	private boolean validate() {
		String message = null;
		if (getEditUserName().getText().toString().trim().equals("")) {
			message = getResources().getString(R.string.error_user_blank);
		} else if (apps == null || apps.size() == 0) {
			message = getResources().getString(R.string.error_select_apps);
		}
		if (message != null) {
			AlertDialog okDialog = new AlertDialog.Builder(this).create();
			okDialog.setMessage(message);
			okDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			okDialog.show();
		}
		return message == null;
	}
	
	private EditText getEditUserName() {
	    return (EditText) findViewById(R.id.editUserName);
	}
	
	private EditText getTimerMinEditText() {
	    return (EditText) findViewById(R.id.timerMinEditText);
	}
	
	private CheckBox getTimerCheckBox() {
		return (CheckBox) findViewById(R.id.timerCheckBox);
	}
	
	@Override
	protected void onDestroy() {
		// This is the Dao from onCreate, the one delete uses; the background tasks close their
		// own.
		if (dao != null) {
			dao.close();
		}
		super.onDestroy();
	}
	
	private class LoadUserDto {
		private User user;
		private ArrayList<App> apps;
		
		public User getUser() {
			return user;
		}
		public void setUser(User user) {
			this.user = user;
		}
		public ArrayList<App> getApps() {
			return apps;
		}
		public void setApps(ArrayList<App> apps) {
			this.apps = apps;
		}
		
		
	}
	
	/**
	 * Loads the user and the app list off the main thread behind a progress dialog, then fills the
	 * form on the main thread.
	 */
	private class LoadUserAsyncTask extends AsyncTask<Long, Void, LoadUserDto> {
		private ProgressDialog dialog;
		protected void onPreExecute() {
			dialog = ProgressDialog.show(EditUserActivity.this, "", EditUserActivity.this.getResources().getString(R.string.loading));
		}
		protected LoadUserDto doInBackground(Long... params) {
			// Its own connection, as onDestroy closes the activity's one while this may still run.
			Dao dao = new Dao(getApplicationContext());
			LoadUserDto dto = new LoadUserDto();
			dto.setUser(dao.getUser(params[0]));
			dto.setApps(dao.getApps(params[0]));
			dao.close();
			return dto;
		}

		protected void onPostExecute(LoadUserDto dto) {
			try {
				// Dismissal errors are swallowed so the form is still filled.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {

			}
			
			apps = dto.getApps();
			user = dto.getUser();
			getEditUserName().setText(user.getUserName());
			imageUri = user.getImageUri();
			if (imageUri != null) {
				setImage(imageUri);
			} else {
				setDefaultUserImage();
			}
			setSelectAppsText();
			// A positive timer ticks the box and shows the stored minutes; 0 or less resets to the
			// disabled default.
			if (user.getTimer() > 0) {
				getTimerCheckBox().setChecked(true);
				getTimerMinEditText().setText(Integer.toString(user.getTimer()));
				getTimerMinEditText().setEnabled(true);					
			} else {
				disableTimer();
			}
		}
	}

	private class SaveAsyncTask extends AsyncTask<Object, Void, Void> {
		private ProgressDialog dialog;
		protected void onPreExecute() {
			dialog = ProgressDialog.show(EditUserActivity.this, "", EditUserActivity.this.getResources().getString(R.string.loading));
		}
		protected Void doInBackground(Object... params) {
			// Like the load task, it opens its own Dao and closes it around the write.
			Dao dao = new Dao(getApplicationContext());
			// params[0] is the User and params[1] the app list, in the order save passes them.
			dao.persistUser((User)params[0], (ArrayList)params[1]);
			dao.close();
			return null;
		}

		
		@Override
		protected void onPostExecute(Void result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {

			}
			// The result is set before finish so the caller receives RESULT_OK.
			EditUserActivity.this.setResult(RESULT_OK);
			EditUserActivity.this.finish();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers change nothing, and a null image URI keeps the current picture.
		if (resultCode == RESULT_OK) {
			if (requestCode == IMAGE_REQUEST_CODE) {
				imageUri = data.getData();
				if (imageUri != null) {
					setImage(imageUri);
				}
			} else if (requestCode == APPS_REQUEST_CODE) {
				// Replaces the list as a whole and marks it changed, so leaving by Back will save.
				apps = (ArrayList) data.getExtras().get(EditUserActivity.APPS);
				appsChanges = true;
				setSelectAppsText();
			}
		}
	}
	
	private void setImage(Uri imageUri) {
		try {
			// The app's user image size is treated as dp and turned into pixels, so 64 at a
			// density of 1.5 gives 96 px. That pixel size is used both for the thumbnail request
			// and for the square crop.
			int userImageSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					((KidsCareApp)EditUserActivity.this.getApplication()).getUserImageSize(EditUserActivity.this), EditUserActivity.this.getResources().getDisplayMetrics()));
			
			Bitmap bitmap = ImageHelper.getThumbnail(imageUri, getContentResolver(), userImageSize);
			if (bitmap != null) {
				// The crop takes the image's orientation into account, and any failure leaves the
				// button's current picture.
				getImageButton().setImageBitmap(ImageHelper.scaleCenterCrop(bitmap, userImageSize, userImageSize, ImageHelper.getOrientation(this, imageUri)));
			}
			
			
		} catch (Exception e) {
			
		}
		

	}
	
	private void showAlertDialog(String message) {
		AlertDialog okDialog = new AlertDialog.Builder(this).create();
		okDialog.setMessage(message);
		okDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		okDialog.show();
	}

	@Override
	public void onBackPressed() {
		// After an app selection, Back runs save instead of leaving. A failed validation keeps the
		// screen open with its message, and a good save finishes the activity through
		// SaveAsyncTask.
		if (appsChanges) {
			save();
		} else {
			super.onBackPressed();
		}
	}
	
	
}
