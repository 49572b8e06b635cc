/*
 * Counts launches in a private preferences file and shows a three-button rate dialog once both a
 * launch count and a number of days since the first counted launch are reached. app_launched is
 * meant to run once per launch: it reads the stored counters and version code, stages every change
 * on one editor, may show the dialog, then commits. The dialog's buttons later write the same
 * preferences through their own editors. Rating or refusing sets the stop flag, and reminding
 * later resets both counters.
 */
package com.cytalin.kidscare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the user picker's launches, asks the parent in time to rate KidsCare, and tells the
 * picker when the app was updated.
 */
public class AppRater {
	private static final String PACKAGE_NAME = "com.cytalin.kidscare";
	private static final String PREFERENCES = "apprater";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DATE_FIRST_LAUNCH = "date_firstlaunch";
	private static final String VERSION_CODE = "version_code";

	/**
	 * Counted from the stored first-launch time, and turned into milliseconds in the check below.
	 */
	static final int DAYS_UNTIL_PROMPT = 3;
	static final int LAUNCHES_UNTIL_PROMPT = 7;

	/**
	 * Returns true once after an update. Returns false whenever the rate dialog is shown, so the
	 * two dialogs never stand together.
	 */
	public static boolean app_launched(final Context context, final boolean isAmazonApp) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		boolean updated = false;
		int versionCode = 0;
		try {
			// If the lookup throws, versionCode stays 0, and that 0 is then stored as the current
			// code.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		// The very first launch only stores the version code.
		if (prefs.contains(VERSION_CODE) && prefs.getInt(VERSION_CODE, 0) < versionCode) {
			updated = true;
		}
		// Written on every launch, so an update is reported only on the first launch after it; the
		// next launch compares equal codes.
		editor.putInt(VERSION_CODE, versionCode);

		// Once the stop flag is set, counting stops for good and only the version check still
		// runs.
		if (!prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
			editor.putLong(LAUNCH_COUNT, launchCount);

			long firstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
			// A stored 0 means no first launch yet, so the first counted launch starts the day
			// clock.
			if (firstLaunch == 0) {
				firstLaunch = System.currentTimeMillis();
				editor.putLong(DATE_FIRST_LAUNCH, firstLaunch);
			}

			// Both limits must hold. Example: the 7th launch prompts only if at least 3 ×
			// 86,400,000 ms have passed since the first; if not, each later launch checks again
			// with a higher count.
			if (launchCount >= LAUNCHES_UNTIL_PROMPT
					&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
				showRateDialog(context, isAmazonApp, prefs);
				updated = false;
			}
		}
		// One commit saves the version code, count and first-launch time together.
		editor.commit();

		return updated;
	}

	private static void showRateDialog(final Context context, final boolean isAmazonApp, final SharedPreferences prefs) {
		new AlertDialog.Builder(context).setTitle(R.string.rate_kidscare).setMessage(R.string.rate_kidscare_message)
				.setPositiveButton(R.string.rate_kidscare_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag only picks the URI prefix, and the package name is appended to
						// either one.
						String store = isAmazonApp ? "amzn://apps/android?p=" : "market://details?id=";
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store + PACKAGE_NAME)));
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
					}
				}).setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The count of launches and days starts again.
						prefs.edit().putLong(LAUNCH_COUNT, 0).putLong(DATE_FIRST_LAUNCH, System.currentTimeMillis()).commit();
					}
				}).setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
					}
				}).show();
	}
}
