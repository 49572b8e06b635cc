/*
 * Turns the device into a locked launcher for one user. It loads that user's permitted apps from
 * Dao on a worker thread and resolves them through PackageManager into launchable entries. It
 * shows them in a grid, then starts and binds RunningApplicationService with the app list and
 * user. On entry it overrides the system screen-off timeout, and exit() restores it. Leaving needs
 * the stored password, or a date-based recovery code, typed into a dialog that closes itself after
 * 30 seconds. onNewIntent sends each incoming intent down one of three paths: a window-manager
 * return, a blocked-package notice for the same user, or a switch to another user.
 */
package com.cytalin.kidscare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalin.kidscare.db.App;
import com.cytalin.kidscare.db.Dao;
import com.cytalin.kidscare.db.User;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Back is swallowed, so the only way out is the exit menu item followed by a correct password in
 * the exit dialog.
 */
public class ApplicationsGridViewActivity extends Activity {

	/**
	 * These are extra keys read from incoming intents. WINDOWS_MANAGER_VIEW selects the
	 * CloseWindowManagerTask path, BLOCKED_PACKAGE triggers the blocked-app toast, and USER_ID
	 * decides whether the intent is for the current user.
	 */
	public static final String LAUNCH_INTENT = "com.cytalin.kidscare.ApplicationsGridViewActivity.launchIntent";
	public static final String EXIT = "com.cytalin.kidscare.ApplicationsGridViewActivity.exit";
	public static final String TIMER = "com.cytalin.kidscare.ApplicationsGridViewActivity.timer";
	public static final String WINDOWS_MANAGER_VIEW = "com.cytalin.kidscare.ApplicationsGridViewActivity.windowManagerView";
	public static final String USER_ID = "com.cytalin.kidscare.ApplicationsGridViewActivity.userId";
	public static final String BLOCKED_PACKAGE = "com.cytalin.kidscare.ApplicationsGridViewActivity.blockedPackage";

	private GridView gridview;
	private AlertDialog exitDialog;
	private AlertDialog emailDialog;
	private AlertDialog hintDialog;
	private EditText exitDialogPassword;
	private TextView exitDialogCountDownText;
	private CountDownTimer countDownTimer;
	/**
	 * Set from the TIMER extra. When it is true, cancelling the exit dialog either asks the
	 * service to show its timer error or reopens the dialog after a wrong password.
	 */
	private boolean timer;
	private KidsCareApp kidsCareApp;
	private RunningApplicationService runningApplicationService;
	private boolean serviceBound = false;
	/**
	 * This is a pending request to remove the service's window-manager view. onServiceConnected
	 * consumes it once binding completes after a reload.
	 */
	private boolean removeWindowManager = false;
	/**
	 * Marks that the coming cancel was caused by a wrong password rather than by the user, so
	 * onCancel reopens the dialog instead of showing the timer error.
	 */
	boolean invalidPassword = false;
	private Long userId;
	/**
	 * Null until the first load finishes and again after resetActivity. onSaveInstanceState saves
	 * nothing while it is null.
	 */
	private InitDto initDto;

	/**
	 * Bundle keys used to save the user and app list so a recreated activity can skip the database
	 * load.
	 */
	private static final String USER = "USER";
	private static final String APPS = "APPS";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		kidsCareApp = (KidsCareApp) getApplication();
		setContentView(R.layout.grid);

		gridview = (GridView) findViewById(R.id.gridview);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// getExtras() must be non-null here. getLong returns 0 when the key is missing.
		userId = getIntent().getExtras().getLong(USER_ID);

		InitDto dto = null;

		// On recreation the DTO is rebuilt from the saved user and apps plus the infos cached on
		// kidsCareApp, so InitAsyncTask skips backgroundInitDto.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(USER)) {
			dto = new InitDto();
			dto.setUser((User) savedInstanceState.get(USER));
			dto.setApps((ArrayList<App>) savedInstanceState.get(APPS));
			dto.setApplicationInfos(kidsCareApp.getApplicationInfos());
		}

		// Loading is asynchronous, so initDto is still null while setupNewUser and the onNewIntent
		// call below run.
		initView(dto);

		setupNewUser();

		// to pick up any newly launched applications / intents
		onNewIntent(getIntent());
	}

	/**
	 * The phone's own screen timeout is saved only if the previous session ended cleanly. After a
	 * crash the stored value still holds the original, and reading the current setting would
	 * capture the one-hour override instead.
	 */
	private void setupNewUser() {
		boolean screenTimeoutDisabled = getSharedPreferences("pcPreferences",
				Context.MODE_PRIVATE).getBoolean("pcScreenTimeoutDisabled",
				true);
		boolean clean = getSharedPreferences("pcPreferences",
				Context.MODE_PRIVATE).getBoolean("pcCleanExit", true);
		SharedPreferences.Editor editor = getSharedPreferences("pcPreferences",
				Context.MODE_PRIVATE).edit();

		// check to see if we need to overwrite the phone timeout
		if (screenTimeoutDisabled) {
			// if last exit was clean save the current timeout value
			if (clean) {
				try {
					int timeout = Settings.System.getInt(getContentResolver(),
							Settings.System.SCREEN_OFF_TIMEOUT);
					editor.putInt("pcScreenTimeoutPhone", timeout);
				} catch (SettingNotFoundException e) {
				}
			}

			// set app timeout
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, 1 * 60 * 60 * 1000); // 1 hour
		}
		// Stays false until exit() sets it back to true, so the next start can tell whether the
		// last session ended properly.
		editor.putBoolean("pcCleanExit", false); 
		// exit() resets this stored id to 0.
		editor.putLong("USER_ID", userId);			
		editor.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the serializable user and apps are saved; onCreate rebuilds the application infos
		// from kidsCareApp.
		if (initDto != null) {
			outState.putSerializable(USER, initDto.getUser());
			outState.putSerializable(APPS, initDto.getApps());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unbinds before the activity is torn down. serviceBound keeps a second unbind from
		// running after exit() already unbound.
		unbindServiceHelper();
		super.onDestroy();
	}

	private void unbindServiceHelper() {
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * Shows a progress dialog, builds the DTO off the main thread when none was supplied, then
	 * applies it on the main thread.
	 */
	private class InitAsyncTask extends
			AsyncTask<InitDto, Void, InitDto> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ApplicationsGridViewActivity.this,
					"", getResources().getString(R.string.loading));
		}

		@Override
		protected InitDto doInBackground(InitDto... params) {
			InitDto initDto = params[0];

			if (initDto == null)
				initDto = backgroundInitDto();
			
			return initDto;
		}

		@Override
		protected void onPostExecute(InitDto initDto) {

			// Any failure while dismissing the progress dialog is ignored so that the DTO is still
			// applied.
			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {

				}
			}

			foregroundSetInitDto(initDto);
		}
	}

	private void initView(InitDto dto) {
		new InitAsyncTask().execute(dto);
	}

	/**
	 * The order matters: kidsCareApp receives the infos and user before the adapter is built from
	 * it, and only then is the service started with the same data.
	 */
	private void foregroundSetInitDto(InitDto dto) {
		this.initDto = dto;

		kidsCareApp.setApplicationInfos(dto.getApplicationInfos());
		kidsCareApp.setUser(initDto.getUser());
		gridview.setAdapter(new ApplicationImageAdapter(this, kidsCareApp));
		bindServiceHelper(dto);
	}

    /**
     * Runs on a worker thread. The Dao is closed before the package-manager queries, which do not
     * need it.
     */
    private InitDto backgroundInitDto() {
        
        InitDto dto = new InitDto();
        Dao dao = new Dao(getApplicationContext());
        ArrayList<App> apps = dao.getApps(userId);
        User user = dao.getUser(userId);
        dao.close();
        
        // A null or empty app list yields an empty list, so the grid shows nothing rather than
        // failing.
        List<ApplicationInfo> applicationInfos = getApplicationInfos(apps);

        dto.setApplicationInfos(applicationInfos);
        dto.setApps(apps);
        dto.setUser(user);
        
        return dto;
    }

	/**
	 * startService carries the apps and user as extras so the service keeps running independently
	 * of the binding. The separate bind uses a plain intent and creates the service if needed.
	 */
	private void bindServiceHelper(InitDto initDto) {
		Intent i = new Intent(this, RunningApplicationService.class);
		i.putExtra("com.cytalin.kidscare.RunningApplicationService.Apps", initDto.getApps());
		i.putExtra("com.cytalin.kidscare.RunningApplicationService.user", initDto.getUser());

		startService(i);

		i = new Intent(this, RunningApplicationService.class);
		bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Carries the loaded user, the raw App records and the resolved launcher entries between the
	 * worker thread and the main thread.
	 */
	private class InitDto {

		private List<ApplicationInfo> applicationInfos;
		private ArrayList<App> apps;
		private User user;
		
		public List<ApplicationInfo> getApplicationInfos() {
			return applicationInfos;
		}
		public void setApplicationInfos(List<ApplicationInfo> applicationInfos) {
			this.applicationInfos = applicationInfos;
		}
		public ArrayList<App> getApps() {
			return apps;
		}
		public void setApps(ArrayList<App> apps) {
			this.apps = apps;
		}
		public User getUser() {
			return user;
		}
		public void setUser(User user) {
			this.user = user;
		}
	}

	/**
	 * Builds one explicit MAIN/LAUNCHER intent per App and resolves them all in a single
	 * queryIntentActivityOptions call, passing the first intent as the general one. The results
	 * are sorted by display label.
	 */
	private List<ApplicationInfo> getApplicationInfos(List<App> apps) {
		List<ApplicationInfo> applicationInfos = new ArrayList<ApplicationInfo>();

		// This guard also protects all_intents[0] below, which would fail on an empty array.
		if (apps != null && apps.size() > 0) {
			Intent[] all_intents = new Intent[apps.size()];

			for (int i = 0; i < apps.size(); i++) {

				// Setup intent
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				App app = apps.get(i);

				mainIntent.setComponent(new ComponentName(app.getPackageName(),
						app.getName()));

				all_intents[i] = mainIntent;
			}

			PackageManager packageManager = this.getPackageManager();
			List<ResolveInfo> activities = packageManager
					.queryIntentActivityOptions(null, all_intents,
							all_intents[0], 0);
			// Sorting by label means the grid order does not follow the database order. For
			// example, apps stored as "Zoo", "Art" display as "Art", "Zoo".
			Collections.sort(activities, new ResolveInfo.DisplayNameComparator(
					packageManager));
			int count = activities.size();

			for (int i = 0; i < count; i++) {
				ResolveInfo resolveInfo = activities.get(i);

				ApplicationInfo ai = new ApplicationInfo();
				ai.title = resolveInfo.loadLabel(packageManager);
				ai.packageName = resolveInfo.activityInfo.applicationInfo.packageName;
				// Each entry launches in a new task, and an existing task is reset if needed,
				// because it is started from outside the target app.
				ai.setActivity(new ComponentName(
						resolveInfo.activityInfo.applicationInfo.packageName,
						resolveInfo.activityInfo.name),
						Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				ai.icon = resolveInfo.activityInfo.loadIcon(packageManager);
				applicationInfos.add(ai);
			}
		}

		return applicationInfos;
	}

	private boolean hasAppName(List<App> apps, String packageName, String appName) { 
		boolean hasAppName = false;
		
		for (App app : apps) {
			if(app.getPackageName().equals(packageName) &&
				app.getName().equals(appName) ) 
				hasAppName=true;
		}
		
		return hasAppName;
	}
	
	/**
	 * Only shows a hint toast, so Back cannot leave kid mode.
	 */
	@Override
	public void onBackPressed() {
		Toast.makeText(this, R.string.back_message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.app_grid_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.app_grid_exit:
			displayExitDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The dialog is built once and reused. The password field is cleared on every show. A single
	 * CountDownTimer is cancelled and restarted, so each show gets a full 30 seconds.
	 */
	public void displayExitDialog() {
		if (exitDialog == null)
			createExitDialog();

		exitDialogPassword.setText("");
		exitDialog.show();

		if (countDownTimer == null) {
			countDownTimer = new CountDownTimer(30000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					// Shows the whole seconds left; for example, 12500 ms remaining displays 12.
					exitDialogCountDownText.setText(getResources().getString(
							R.string.seconds, millisUntilFinished / 1000));
				}

				@Override
				public void onFinish() {
					// Closes whichever of the email, hint and exit dialogs is still open. The
					// toast appears only if at least one was actually dismissed.
					boolean dismissed = false;

					try {
						if (emailDialog != null && emailDialog.isShowing()) {
							dismissed = true;
							emailDialog.dismiss();
						}
					} catch (Exception e) {

					}

					try {
						if (hintDialog.isShowing()) {
							dismissed = true;
							hintDialog.dismiss();
						}
					} catch (Exception e) {

					}

					try {
						if (exitDialog.isShowing()) {
							dismissed = true;
							exitDialog.dismiss();
						}
					} catch (Exception e) {

					}

					if (dismissed) {
						Toast.makeText(ApplicationsGridViewActivity.this,
								R.string.time_expired_password,
								Toast.LENGTH_SHORT).show();
					}
				}
			};
		} else {
			countDownTimer.cancel();
		}

		countDownTimer.start();
	}

	private void createExitDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.custom_exit_dialog,
				(ViewGroup) findViewById(R.id.layout_root));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(getResources().getString(R.string.exit_kidscare));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String pcPassword = getSharedPreferences("pcPreferences",
								Context.MODE_PRIVATE).getString("pcPassword", "");
						String enteredPassword = exitDialogPassword.getText().toString().trim();
						// The stored password defaults to "", so when none is set an empty input
						// exits.
						if (pcPassword.equals(enteredPassword)) {
							exit();
						} else if (checkBackdoorPassword(enteredPassword)) {
							SharedPreferences.Editor editor = getSharedPreferences(
									"pcPreferences", Context.MODE_PRIVATE).edit();
							editor.putString("pcPassword", "");
							editor.putString("pcPasswordHint", "");
							editor.commit();
							exit();
							
						} else {
							invalidPassword = true;
							dialog.cancel();
							Toast.makeText(ApplicationsGridViewActivity.this,
									R.string.invalid_password, Toast.LENGTH_SHORT)
									.show();
						}
					}

					// Checks today first. It then moves one day back to check yesterday, then two
					// days forward from there to check tomorrow.
					private boolean checkBackdoorPassword(String enteredPassword) {
						String pcEmail = getSharedPreferences("pcPreferences",
								Context.MODE_PRIVATE).getString("pcEmail", "");
						
						// accept codes for today, yesterday and tomorrow
						Calendar cal = Calendar.getInstance();
						boolean backdoor = isBackDoor(cal, enteredPassword, pcEmail);

						if(!backdoor) {
							cal.add(Calendar.DAY_OF_YEAR, -1);
							backdoor = isBackDoor(cal, enteredPassword, pcEmail);

							if(!backdoor) {
								cal.add(Calendar.DAY_OF_YEAR, 2);
								backdoor = isBackDoor(cal, enteredPassword, pcEmail);
							}
						}
			
						return backdoor;
					}
					
					private boolean isBackDoor(Calendar cal, String enteredPassword, String pcEmail) {
						boolean backDoor = false;
						String backDoorCodeEmail = "";
						// An email shorter than three characters leaves the code empty, and the
						// length test below then rejects every input.
						if (pcEmail.length() >= 3) {
							backDoorCodeEmail = "94" + pcEmail.substring(2, 3) + cal.get(Calendar.YEAR) + "387"
									+ pcEmail.substring(0, 2) + cal.get(Calendar.MONTH);
						} 
						
						// The comparison ignores case.
						backDoor = backDoorCodeEmail.length() > 2 && backDoorCodeEmail.equalsIgnoreCase(enteredPassword);
						return backDoor;
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		exitDialogPassword = (EditText) layout
				.findViewById(R.id.exitPasswordText);
		exitDialogCountDownText = (TextView) layout
				.findViewById(R.id.exitCountdown);

		// timer error dialog
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (timer) {
					if (!invalidPassword) {
						if (runningApplicationService != null)
							runningApplicationService
									.displayTimerError(Resources.getSystem()
											.getConfiguration().orientation);
					} else {
						// The flag is cleared first so that the next cancel of the reopened dialog
						// is treated as a user cancel.
						invalidPassword = false;
						displayExitDialog();
					}
				}

			}
		});

		exitDialog = builder.create();

		hintDialog = new AlertDialog.Builder(this).create();
		hintDialog.setTitle(R.string.password_hint);
		// The hint text is read once, when the dialog is created.
		hintDialog.setMessage(getSharedPreferences("pcPreferences",
				Context.MODE_PRIVATE).getString("pcPasswordHint", ""));
		hintDialog.setButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		hintDialog.setButton2(
				getResources().getString(R.string.email_password),
				new DialogInterface.OnClickListener() {
					// Any exception from email() counts as failure. The result dialog is kept in
					// emailDialog so the timer's onFinish can close it.
					public void onClick(DialogInterface dialog, int which) {
						boolean success = false;
						try {
							success = email();
						} catch (Exception e) {
						}

						emailDialog = new AlertDialog.Builder(
								ApplicationsGridViewActivity.this).create();

						if (success) {
							emailDialog
									.setMessage(getResources().getString(
											R.string.email_sent_success,
											getSharedPreferences(
													"pcPreferences",
													Context.MODE_PRIVATE)
													.getString("pcEmail", "")));
						} else {
							emailDialog.setMessage(getResources().getString(
									R.string.email_sent_failure));
						}

						emailDialog.setButton(getResources().getString(
								R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
						emailDialog.show();
					}

					// Returns false without a request when no email is stored. Otherwise it sends
					// a GET to the mailer base URL from preferences with the URL-encoded email
					// appended as a parameter. It succeeds only when the response body contains
					// SUCCESS.
					private boolean email() {
						boolean success = false;
						String pcEmail = getSharedPreferences("pcPreferences",
								Context.MODE_PRIVATE).getString("pcEmail", "");
						if (!pcEmail.trim().equals("")) {
							HttpClient httpclient = null;
							try {
								httpclient = new DefaultHttpClient();

								String url = getSharedPreferences("pcPreferences", Context.MODE_PRIVATE)
										.getString(KidsCareApp.PARENTAL_CONTROL_MAILER, "http://www.parental-mailer.example")
										+ "/email_password?email="
										+ URLEncoder.encode(pcEmail, "UTF-8");

								HttpGet httpget;
								httpget = new HttpGet(url);
								// BasicResponseHandler throws on non-2xx statuses; the catch below
								// turns that into failure.
								ResponseHandler<String> responseHandler = new BasicResponseHandler();
								String response = httpclient.execute(
										httpget, responseHandler);

								if (response != null
										&& response.contains("SUCCESS")) {
									success = true;
								} else {
									success = false;
								}
							} catch (Exception e) {

							} finally {
								// The connection manager is shut down whether or not the request
								// succeeded.
								if (httpclient != null) {
									httpclient.getConnectionManager()
											.shutdown();
								}
							}

						}

						return success;
					}
				});

		ImageButton hintButton = (ImageButton) layout
				.findViewById(R.id.exitHintButton);
		hintButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hintDialog.show();

			}
		});
	}

	/**
	 * The order is: clean up and unbind the service, stop it, clear the in-memory state, restore
	 * the screen timeout, record a clean exit, start KidsCareActivity in a new task, then finish.
	 * Service failures are ignored so the rest still runs.
	 */
	private void exit() {
		try {
			if (runningApplicationService != null) {
				runningApplicationService.cleanUpService();
			}

			unbindServiceHelper();
		} catch (Exception e) {

		}

		// Stop service
		Intent i = new Intent(this, RunningApplicationService.class);
		stopService(i);

		resetActivity();

		try {

			// if the screen timeout was overridden set back to original timeout
			boolean screenTimeoutDisabled = getSharedPreferences("pcPreferences",
					Context.MODE_PRIVATE).getBoolean("pcScreenTimeoutDisabled",
					true);
			if (screenTimeoutDisabled) {
				// Falls back to 45000 ms when no phone timeout was ever saved.
				int timeout = getSharedPreferences("pcPreferences",
						Context.MODE_PRIVATE).getInt("pcScreenTimeoutPhone",
						45000);
				Settings.System.putInt(getContentResolver(),
						Settings.System.SCREEN_OFF_TIMEOUT, timeout);
			}

			// we exited cleanly.
			SharedPreferences.Editor editor = getSharedPreferences(
					"pcPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("pcCleanExit", true);
			// Resets the stored user id to 0, clearing the id setupNewUser wrote for this session.
			editor.putLong("USER_ID", 0);
			editor.commit();
		} catch (Exception e) {

		}

		Intent intent = new Intent(this, KidsCareActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

		finish();
	}

	/**
	 * With userId cleared, the next non-window-manager intent takes the new-user branch of
	 * onNewIntent.
	 */
	private void resetActivity() {
		// clear anything stored in activity/application
		userId = null;
		initDto = null;
		gridview.setAdapter(null);
		kidsCareApp.resetAppData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stored so later getIntent() calls return this intent rather than the one that created
		// the activity.
		setIntent(intent);

		// check for actions
		if (intent.getExtras().getBoolean(
				ApplicationsGridViewActivity.WINDOWS_MANAGER_VIEW)) {

			Intent launchIntent = (Intent) intent.getExtras().get(
					ApplicationsGridViewActivity.LAUNCH_INTENT);

			timer = intent.getBooleanExtra(
					ApplicationsGridViewActivity.TIMER, false);

			new CloseWindowManagerTask(
					launchIntent,
					intent.getExtras().getBoolean(
							ApplicationsGridViewActivity.EXIT),
					intent.getExtras().getLong(
							ApplicationsGridViewActivity.USER_ID))
					.execute();

		} else if (userId != null
				&& userId == intent.getExtras().getLong(
						ApplicationsGridViewActivity.USER_ID)) {
			// same user
			String blockedPackage = intent.getExtras()
					.getString(
							ApplicationsGridViewActivity.BLOCKED_PACKAGE);
			
			if (blockedPackage != null) {

				// The app launched last is recorded as recently blocked before the toast names the
				// blocked package.
				if(kidsCareApp.getLastLaunchedApp() != null)
					kidsCareApp.getRecentlyBlockedApps().add(kidsCareApp.getLastLaunchedApp());
				
				new BlockedAppAsyncTask()
						.execute(intent.getExtras()
								.getString(
										ApplicationsGridViewActivity.BLOCKED_PACKAGE));

			}

		} else {
			// No user yet, or a different one: clear everything, reload for the new id and apply
			// the screen-timeout and clean-exit bookkeeping again.
			resetActivity();

			userId = intent.getExtras().getLong(
					ApplicationsGridViewActivity.USER_ID);
			initView(null);
			setupNewUser();
		}
	}

	/**
	 * The constructor runs on the main thread. If the service is unbound or no data is loaded, it
	 * switches to the intent's user, reloads, and defers removing the window-manager view until
	 * the service connects.
	 */
	private class CloseWindowManagerTask extends AsyncTask<Void, Void, InitDto> {

		private Intent intent;
		private boolean exit;
		boolean reloadInitDto = false;

		public CloseWindowManagerTask(Intent intent,
				boolean exit, Long userId) {
			this.intent = intent;
			this.exit = exit;

			if (runningApplicationService == null
					|| !serviceBound
					|| initDto == null) {
				reloadInitDto = true;
				removeWindowManager = true;
				ApplicationsGridViewActivity.this.userId = userId;
			}
		}

		@Override
		protected void onPreExecute() {
			// With the exit flag set the password dialog is shown; otherwise the requested app is
			// launched right away.
			if (exit) {
				displayExitDialog();
			} else {
				startActivity(intent);
			}
		}

		@Override
		protected InitDto doInBackground(Void... params) {
			InitDto initDto = null;

			if (reloadInitDto) {
				initDto = backgroundInitDto();
			} else {
				// short pause before the window manager view is removed
				try {
					// Without a reload, the worker only waits 250 ms before the view is removed.
					Thread.sleep(250);
				} catch (InterruptedException e) {
				}
			}

			return initDto;
		}

		@Override
		protected void onPostExecute(InitDto initDto) {

			// The reload path rebinds via foregroundSetInitDto, and onServiceConnected removes the
			// view because the flag is set. The other path already has a bound service and removes
			// the view directly.
			if (reloadInitDto) {
				removeWindowManager = true;
				foregroundSetInitDto(initDto);

			} else {
				runningApplicationService.removeWindowManagerView();
			}
		}
	}

	/**
	 * Resolves the blocked package's launcher label off the main thread and shows it in a toast.
	 */
	private class BlockedAppAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			CharSequence appName = "";

			String packageName = params[0];

			if (packageName != null) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setPackage(packageName);
				PackageManager manager = getPackageManager();

				List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

				// The label is used only when exactly one launcher activity matches; with none or
				// several, the toast shows an empty name.
				if (infos.size() == 1) {
					ResolveInfo resolveInfo = infos.get(0);

					appName = resolveInfo.loadLabel(manager);
				} 
			}

			return appName != null ? appName.toString() : "";
		}

		@Override
		protected void onPostExecute(String appName) {
			Toast.makeText(
					ApplicationsGridViewActivity.this,
					getResources().getString(R.string.app_block,
							appName), Toast.LENGTH_SHORT).show();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its IBinder can be
			// cast to the concrete binder class to reach the service object.
			RunningApplicationService.RunningApplicationBinder binder = (RunningApplicationService.RunningApplicationBinder) service;
			runningApplicationService = binder.getService();
			serviceBound = true;

			// Completes a removal requested while the service was not yet bound, then clears the
			// request so it runs once.
			if(removeWindowManager) {
    			runningApplicationService.removeWindowManagerView();
    			removeWindowManager=false;
    		}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// connection lost: start and bind the service again
			serviceBound = false;
			// Starts and binds the service again with the last loaded data.
			bindServiceHelper(initDto);
		}
	};

}
