/*
 * Lets a parent set a password, password hint, email address and three on/off options, all kept in
 * the private "pcPreferences" SharedPreferences file. onCreate first fills the form from stored
 * values through retrievePassword, then wires the Save button. Save runs a fixed chain of checks
 * and only calls save() when every check passes, then finishes with RESULT_OK. Cancel and the back
 * key finish with the same result without writing anything. Each question icon opens a one-button
 * dialog with a help string. Views are looked up through the getters on every use, so none of them
 * work before setContentView.
 */
package com.cytalin.kidscare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

public class ParentalControlSettingsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.parental_control_settings);

		// This must run after setContentView, because the getters depend on the inflated layout.
		// The stored password goes into both the password and confirm fields, so an unchanged form
		// passes validatePassword. On first run both fields are empty, so Save is refused until a
		// password is typed twice.
		retrievePassword();

		Button saveButton = (Button) findViewById(R.id.parentalControlSave);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order and only the first failure is shown, with focus moved to
				// that field. For example, if the passwords match but the hint is "  ", trim makes
				// the hint blank and error_password_blank appears.
				if (!validatePassword()) {
					showAlertDialog(getResources().getString(
							R.string.error_passwords_match));
					getPasswordText().requestFocus();
				} else if (getPasswordHint().getText().toString().trim()
						.equals("")) {
					showAlertDialog(getResources().getString(
							R.string.error_password_blank));
					getPasswordHint().requestFocus();
				} else if (getRebootCheckbox().isChecked() == true
						&& getEmail().getText().toString().trim().equals("")) {
					// Email is required only while the reboot box is checked. With the box
					// unchecked, an empty email is saved as "".
					showAlertDialog(getResources().getString(
							R.string.error_email_blank));
					getEmail().requestFocus();
				} else {
					save();
					// Cancel and the back key also return RESULT_OK, so the caller cannot tell a
					// save from a cancel by the result code.
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.parentalControlCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		ImageButton passwordButton = (ImageButton) this
				.findViewById(R.id.passwordTextIcon);
		passwordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialog(getResources().getString(
						R.string.password_info));
			}
		});

		ImageButton passwordHintButton = (ImageButton) this
				.findViewById(R.id.passwordHintTextIcon);
		passwordHintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialog(getResources().getString(
						R.string.password_hint_info));
			}
		});

		ImageButton emailHintButton = (ImageButton) this
				.findViewById(R.id.emailTextIcon);
		emailHintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialog(getResources()
						.getString(R.string.email_hint_info));
			}
		});

		ImageButton rebootHintButton = (ImageButton) this
				.findViewById(R.id.rebootIcon);
		rebootHintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialog(getResources().getString(
						R.string.reboot_hint_info));
			}
		});

		ImageButton screenTimeoutButton = (ImageButton) this
				.findViewById(R.id.screenTimeoutIcon);
		screenTimeoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialog(getResources().getString(
						R.string.screen_timeout));
			}
		});

		ImageButton incomingCallButton = (ImageButton) this
				.findViewById(R.id.incomingCallsIcon);
		incomingCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialog(getResources().getString(
						R.string.incoming_call));
			}
		});
	}

	private void showAlertDialog(String message) {
		// The OK button's listener is empty. The dialog's own button handling closes it.
		AlertDialog okDialog = new AlertDialog.Builder(ParentalControlSettingsActivity.this).create();
		okDialog.setMessage(message);
		okDialog.setButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		okDialog.show();
	}

	private boolean validatePassword() {
		// Trim is used only for the emptiness test. The comparison and the saved value keep spaces
		// as typed, so " abc" and "abc" do not match.
		return !getPasswordText().getText().toString().trim().equals("")
				&& getPasswordText().getText().toString()
						.equals(getConfirmPasswordText().getText().toString());
	}

	private void save() {
		// The keys written here must match the keys read in retrievePassword. commit writes
		// synchronously, so the values are stored before finish runs.
		SharedPreferences.Editor edit = getSharedPreferences(
				"pcPreferences", Context.MODE_PRIVATE)
				.edit();
		edit.putString("pcPassword", getPasswordText()
				.getText().toString());
		edit.putString("pcPasswordHint",
				getPasswordHint().getText().toString());
		edit.putString("pcEmail", getEmail().getText()
				.toString());
		edit.putBoolean("pcScreenTimeoutDisabled",
				getDisableScreenTimeoutCheckbox().isChecked());
		edit.putBoolean("pcAllowIncomingCalls",
				getAllowIncomingCallsCheckbox().isChecked());
		edit.putBoolean("pcStartupOnReboot",
				getRebootCheckbox().isChecked());
		edit.commit();
	}

	private void retrievePassword() {
		String parentalPassword = getSharedPreferences(
				"pcPreferences", Context.MODE_PRIVATE)
				.getString("pcPassword", "");
		getPasswordText().setText(parentalPassword);
		getConfirmPasswordText().setText(parentalPassword);

		String email = getSharedPreferences(
				"pcPreferences", Context.MODE_PRIVATE)
				.getString("pcEmail", "");
		getEmail().setText(email);

		String parentalPasswordHint = getSharedPreferences(
				"pcPreferences", Context.MODE_PRIVATE)
				.getString("pcPasswordHint", "");
		getPasswordHint().setText(parentalPasswordHint);

		// These are the defaults used when a key has never been saved: screen timeout disabled
		// true, incoming calls false, start on reboot true. A first-time form therefore shows the
		// first and last boxes checked.
		boolean disableScreenTimeout = getSharedPreferences(
				"pcPreferences", Context.MODE_PRIVATE)
				.getBoolean("pcScreenTimeoutDisabled",
						true);
		getDisableScreenTimeoutCheckbox().setChecked(disableScreenTimeout);

		boolean allowIncomingCalls = getSharedPreferences(
				"pcPreferences", Context.MODE_PRIVATE)
				.getBoolean("pcAllowIncomingCalls",
						false);
		getAllowIncomingCallsCheckbox().setChecked(allowIncomingCalls);
		boolean startupOnReboot = getSharedPreferences(
				"pcPreferences", Context.MODE_PRIVATE)
				.getBoolean("pcStartupOnReboot",
						true);
		getRebootCheckbox().setChecked(startupOnReboot);
	}

	private EditText getPasswordText() {
		return (EditText) findViewById(R.id.passwordText);
	}

	private EditText getConfirmPasswordText() {
		return (EditText) findViewById(R.id.confirmPasswordText);
	}

	private EditText getPasswordHint() {
		return (EditText) findViewById(R.id.passwordHintText);
	}

	private EditText getEmail() {
		return (EditText) findViewById(R.id.emailText);
	}

	private CheckBox getDisableScreenTimeoutCheckbox() {
		return (CheckBox) findViewById(R.id.screenTimeoutCheckBox);
	}

	private CheckBox getRebootCheckbox() {
		return (CheckBox) findViewById(R.id.rebootCheckBox);
	}

	private CheckBox getAllowIncomingCallsCheckbox() {
		return (CheckBox) findViewById(R.id.incomingCallsCheckBox);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Back behaves like the Cancel button: nothing is saved and the result is still RESULT_OK.
	 */
	@Override	
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}
}
