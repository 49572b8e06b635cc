/*
 * Holds process-wide state shared by the app's components: preference key names for the
 * parental-control settings, the set of recently blocked components, the last launched component,
 * a cached application list and the current user. resetAppData clears these four session fields
 * together. hasPassword reads the stored password preference on each call. getUserImageSize picks
 * a tile size from the screen size class once, then caches it.
 */
package com.cytalin.kidscare;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

import com.cytalin.kidscare.db.User;

import java.util.HashSet;
import java.util.List;

/**
 * This is the main Application used by all the components as a storage of global data
 *
 */
public class KidsCareApp extends Application {
	public static final String USER_ID = "USER_ID";
	
	/**
	 * Key names inside the PARENTAL_CONTROL_PREFERENCES file. Renaming one leaves values already
	 * stored under the old name unread.
	 */
	public static final String PARENTAL_CONTROL_PREFERENCES = "pcPreferences";
	public static final String PARENTAL_CONTROL_SCREEN_TIMEOUT_PHONE = "pcScreenTimeoutPhone";
	public static final String PARENTAL_CONTROL_SCREEN_TIMEOUT_DISABLED = "pcScreenTimeoutDisabled";
	public static final String PARENTAL_CONTROL_SCREEN_ALLOW_INCOMING_CALLS = "pcAllowIncomingCalls";
	
	public static final String PARENTAL_CONTROL_STARTUP_ON_REBOOT = "pcStartupOnReboot";
	public static final String PARENTAL_CONTROL_CLEAN_EXIT = "pcCleanExit";
	
	public static final String PARENTAL_CONTROL_EMAIL = "pcEmail";
	public static final String PARENTAL_CONTROL_PASSWORD_PREF = "pcPassword";
	public static final String PARENTAL_CONTROL_PASSWORD_HINT_PREF = "pcPasswordHint";
	/** The password mailer's base address; a run or a test points it at this machine. */
	public static final String PARENTAL_CONTROL_MAILER = "pcMailer";
	 
	/**
	 * Candidate tile sizes; getUserImageSize picks one of them.
	 */
	private static final int USER_IMAGE_SIZE_LARGE = 300;
	private static final int USER_IMAGE_SIZE_FIRE = 250;
	private static final int USER_IMAGE_SIZE = 150;
	 
	// computed lazily on first use
	private Integer userImageSize;


	/**
	 * The getter returns this same set, so callers change it in place. resetAppData clears it
	 * rather than replacing it, so references already handed out see it empty.
	 */
	private HashSet<ComponentName> recentlyBlockedApps = new HashSet<ComponentName>(); 

	private ComponentName lastLaunchedApp = null;

	/**
	 * Clears only the per-session state; userImageSize is kept because it depends on the screen,
	 * not the session.
	 */
	public void resetAppData() {

		this.recentlyBlockedApps.clear();
		this.lastLaunchedApp=null;
		this.applicationInfos = null;
		this.user=null;

	}

	private List<ApplicationInfo> applicationInfos;
	
	private User user;

	public List<ApplicationInfo> getApplicationInfos() {
		return applicationInfos;
	}

	public void setApplicationInfos(List<ApplicationInfo> applicationInfos) {
		this.applicationInfos = applicationInfos;
	}


	public HashSet<ComponentName> getRecentlyBlockedApps() {
		return recentlyBlockedApps;
	}

	public ComponentName getLastLaunchedApp() {
		return lastLaunchedApp;
	}

	public void setLastLaunchedApp(ComponentName lastLaunchedApp) {
		this.lastLaunchedApp = lastLaunchedApp;
	}

	public boolean hasPassword() {
		// A missing key falls back to the empty default, so an absent password and an empty one
		// both count as none.
		return !"".equals(this.getSharedPreferences(PARENTAL_CONTROL_PREFERENCES, Context.MODE_PRIVATE)
						.getString(PARENTAL_CONTROL_PASSWORD_PREF, ""));
	}

	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getUserImageSize(Context appContext) {
		// Computed on the first call only; later calls return the cached value whatever context
		// they pass.
		if (this.userImageSize == null) {
			switch (appContext.getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				this.userImageSize = USER_IMAGE_SIZE;
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:

				// adding special case for TABLET (Kindle Fire)
				WindowManager wm = (WindowManager) appContext
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();

				int height = display.getHeight();
				int width = display.getWidth();

				// Taking the longer side makes the result independent of orientation: 600x1024
				// gives 1024, which is above 900, so 250; 480x800 gives 800, so 150.
				int maxHeight = height > width ? height : width;
				if (maxHeight > 900) {
					this.userImageSize = USER_IMAGE_SIZE_FIRE;
				} else {
					this.userImageSize = USER_IMAGE_SIZE;
				}
				break;
			// Besides XLARGE, this also catches an undefined size class or any other value, which
			// all get 300.
			default: // XLARGE
				this.userImageSize = USER_IMAGE_SIZE_LARGE;
				break;
			}
		}

		return this.userImageSize;

	}

}
