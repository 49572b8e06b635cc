/*
 * Lists users from a Dao cursor, showing the user_name column of each row. Tapping a row, or
 * choosing edit from its long-press menu, starts EditUserActivity for a result with the row id.
 * Delete asks for confirmation, removes the row and requeries the cursor. When an edit returns
 * RESULT_OK, the list is requeried. If the application then reports no password, the tab screen is
 * opened on Settings. The cursor and Dao live as long as the activity and are closed in onDestroy.
 */
package com.cytalin.kidscare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.cytalin.kidscare.db.Dao;

public class ParentalControlUsersActivity extends Activity {
	/**
	 * onActivityResult never checks this request code, so any RESULT_OK result triggers the
	 * refresh.
	 */
	private static final int EDIT_USER_CODE = 1;
	private Dao dao;
	private Cursor usersCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dao = new Dao(this);

		setContentView(R.layout.parental_controls_user);

		ListView userList = (ListView) findViewById(R.id.userList);

		// SimpleCursorAdapter takes each row id from the cursor's _id column. That id is what the
		// click listener and the context menu pass on. The cursor has to stay open while the
		// adapter uses it.
		usersCursor = dao.getUsersCursor();
		String[] from = new String[] { "user_name" };
		int[] to = new int[] { android.R.id.text1 };

		SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(this,
				R.layout.pc_user_list_item, usersCursor, from, to);

		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				editUser(id);
			}
		});

		userList.setAdapter(simpleCursorAdapter);

		registerForContextMenu(userList);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.user_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the same cursor row id that a plain tap passes to editUser.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.user_context_edit: {
			editUser(info.id);
			break;
		}
		case R.id.user_context_delete: {
			delete(info.id);
			break;
		}
		default: {
			result = super.onContextItemSelected(item);
			break;
		}
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A failure while closing the cursor is swallowed so that the Dao is still closed after
		// it.
		try {
			if (usersCursor != null) {
				usersCursor.close();
			}
		} catch (Exception e) {
			// Do nothing.
		}

		if (dao != null) {
			dao.close();
		}
	}

	private void editUser(long userId) {
		Intent intent = new Intent(this, EditUserActivity.class);
		// EditUserActivity has to read this exact literal key to find the user.
		intent.putExtra("com.cytalin.kidscare.EditUserActivity.userId", userId);
		startActivityForResult(intent, EDIT_USER_CODE);
	}

	private void delete(final long userId) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.delete_user)
				.setMessage(R.string.delete_message)

				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								dao.delete(userId);
								// Requerying refreshes the adapter's cursor in place, so the
								// deleted row disappears without a new adapter.
								usersCursor.requery();
							}
						})

				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (usersCursor != null) {
				usersCursor.requery();
			}
			
			KidsCareApp app = (KidsCareApp)getApplication();
			// This starts a new tab activity on the Settings tab.
			if(!app.hasPassword()){
				Intent intent = new Intent(this, ParentalControlTabActivity.class);
				intent.putExtra(ParentalControlTabActivity.PARENTAL_CONTROL_SETTINGS, true);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Like the settings screen, back returns RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
}
