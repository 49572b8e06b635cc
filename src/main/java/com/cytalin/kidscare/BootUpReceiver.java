/*
 * On broadcast, reads the saved user id and the start-on-reboot flag from the pcPreferences store.
 * It opens ApplicationsGridViewActivity for that user only when the flag is set and the id is
 * positive.
 */
package com.cytalin.kidscare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		long userId = context.getSharedPreferences("pcPreferences", Context.MODE_PRIVATE).getLong("USER_ID", 0);
		boolean pcLauncherStartup = context.getSharedPreferences("pcPreferences", Context.MODE_PRIVATE).getBoolean("pcStartupOnReboot", false);
		if (pcLauncherStartup && userId > 0) {
			Intent startPCLauncher = new Intent(context, ApplicationsGridViewActivity.class);
			startPCLauncher.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.userId", userId);
			// A receiver's context is not an activity, so starting an activity from it needs
			// NEW_TASK.
			startPCLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startPCLauncher);
		}
	}

}
