/*
 * Shows two tabs, Users and Settings, each backed by its own activity. Tab labels use a custom
 * inflated indicator view. A caller can open the Settings tab directly by putting the
 * PARENTAL_CONTROL_SETTINGS extra as true.
 */
package com.cytalin.kidscare;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

public class ParentalControlTabActivity extends TabActivity {
	/**
	 * This is the boolean extra key read at the end of onCreate. ParentalControlUsersActivity sets
	 * it when it relaunches this screen.
	 */
	public static final String PARENTAL_CONTROL_SETTINGS = "parentalControlSettings";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.parental_controls_tab);

		TabHost tabHost = getTabHost();
		// The localized label string doubles as the tab's tag and its visible text.
		TabHost.TabSpec usersSpec = tabHost.newTabSpec(getResources().getString(
				R.string.users));
		usersSpec.setIndicator(prepareTabView(ParentalControlTabActivity.this,
				getResources().getString(R.string.users)));
		Intent usersIntent = new Intent(this,
				ParentalControlUsersActivity.class);
		usersSpec.setContent(usersIntent);

		TabHost.TabSpec settingsSpec = tabHost.newTabSpec(getResources()
				.getString(R.string.settings));
		settingsSpec.setIndicator(prepareTabView(
				ParentalControlTabActivity.this, getResources().getString(
						R.string.settings)));
		Intent settingsIntent = new Intent(this,
				ParentalControlSettingsActivity.class);
		settingsSpec.setContent(settingsIntent);

		tabHost.addTab(usersSpec);
		tabHost.addTab(settingsSpec);

		Intent intent = getIntent();
		boolean showSettings = intent.getBooleanExtra(
				PARENTAL_CONTROL_SETTINGS, false);
		if (showSettings) {
			// Index 1 is Settings only because it is added second. Reordering the addTab calls
			// would change which tab this opens.
			tabHost.setCurrentTab(1);
		}
	}

	/**
	 * Each call inflates a new view, so every tab gets its own indicator instance.
	 */
	public View prepareTabView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tab_indicator, null);
		TextView tv = (TextView) view.findViewById(R.id.tabIndicatorTextView);
		tv.setText(text);
		return view;
	}
}
