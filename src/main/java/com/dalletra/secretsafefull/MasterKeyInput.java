package com.dalletra.secretsafefull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import app.support.CheckResult;
import app.ui.SessionTimeout;
import app.ui.UiUtils;

/************************************************************************
 *
 * <i>Master key</i> input activity.
 *
 * Also displays a modal message box for the first call, info boxes after the master key entry.
 ************************************************************************/
public class MasterKeyInput extends MasterKeyActivity {

	/*======================================================================*
	 * Private methods
	 *======================================================================*/

	/**
	 * Tries to fetch a db to be imported from the launch intent.
	 */
	private void readLaunchUri() {

		// Reset on every start, so only a current ACTION_VIEW intent can trigger an import.
		this.launchUri = null;

		Intent intent = this.getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			launchUri = intent.getData();
		}

	}

	/**
	 * Hides the intro message and proceeds to the main menu.
	 */
	private void hideIntroAndContinue() {

		// The item count is refreshed before leaving, while the key has just been accepted.
		this.secretSafe.refreshItemCount();

		View t = this.findViewById(R.id.control_masterkey_intro);
		t.setVisibility(View.INVISIBLE);
		t.invalidate();

		/* Hide the input controls, too. */
		this.keyInput.setText("");
		this.keyInput.setVisibility(View.INVISIBLE);
		this.keyInput.invalidate();
		for (Button b : this.numericButtons) {
			b.setVisibility(View.INVISIBLE);
			b.invalidate();
		}
		for (View v : this.actionViews) {
			v.setVisibility(View.INVISIBLE);
			v.invalidate();
		}

		/* Open the next screen on the main thread after a short delay. */
		Handler h = new Handler(Looper.getMainLooper());
		// The next screen opens 100 ms later on the main looper, after the hidden controls were
		// invalidated, never directly from here.
		h.postDelayed(this::openNextScreen, 100);

	}

	/**
	 * Handles the result of an initialization check depending on the kind of the result.
	 * @param result The result to be handled.
	 */
	private void handleInitResult(final CheckResult result) {

		// Set only when the stored version is lower than the running one, so recent changes appear
		// once per version.
		boolean firstStart = false;

		if (result.message != null) {
			Toast.makeText(this, result.message, result.duration)
			.show();
		}

		if (result.code == 0) {

			try {
				// First start or new version started ?
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// A missing value reads as 0. Version codes are positive, so a first start also
				// counts as a new version.
				int lastVersionCode = prefs.getInt("preference_RECENT_CHANGES_SHOWN", 0);
				int versionCode = UiUtils.versionCode(this);
				// The version is stored before the dialog appears. For example, stored 41 and
				// running 42 shows the dialog once and stores 42.
				if (lastVersionCode < versionCode) {
					// Store ...
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("preference_RECENT_CHANGES_SHOWN", versionCode);
					editor.apply();
					firstStart = true;
				}
			}
			catch (Exception e) {
				// If reading or storing the version fails, firstStart stays false and the app
				// continues without the changes dialog.
				Log.e("secretsafefull.UI", "Error retrieving version code or last shown version!", e);
			}

			if (firstStart) {
                /* Show the recent changes on the main thread after a short delay. */
				final Handler h = new Handler();
				// The Timer fires on its own thread after 300 ms. The handler, created on the UI
				// thread, moves showDialog back to the UI thread. The Timer then ends its thread.
				Timer t = new Timer();
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						h.post(MasterKeyInput.this::showRecentChanges);
						t.cancel();
					}
				}, 300);
			}
			else {
				this.hideIntroAndContinue();
			}

		}
		else if (result.code == 2) {

			// Code 2 means initialization just completed. The version is recorded so the
			// recent-changes dialog does not also appear for this install.
			try {
				// Memorize current version code ...
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				int versionCode = UiUtils.versionCode(this);
				// Store ...
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("preference_RECENT_CHANGES_SHOWN", versionCode);
				editor.apply();
			}
			catch (Exception e) {
				Log.e("secretsafefull.UI", "Error retrieving version code or last shown version!", e);
			}
			this.showDialog(result.code);
		}
		else if (result.code == 4 ||
				 result.code == 3) {

			// Codes 3 and 4 clear the entered key before showing the limit or corrupt-database
			// dialog.
			this.keyInput.setText("");
			this.showDialog(result.code);
		}
		else {
			this.keyInput.setText("");
		}

	}

	/**
	 * Display the recent changes dialog. Call from handleInitResult(...)
	 */
	private void showRecentChanges() {
		showDialog(6);
	}

	/**
	 * Called when a button was clicked in the "first call" dialog.
	 * @param dialog The dialog displayed.
	 * @param which The button selected.
	 */
	private static void onFirstCallOk(final MasterKeyInput activity, final DialogInterface dialog, final int which) {

		SessionTimeout.recordAction(activity);

		activity.introView.setText(R.string.control_label_masterkey_intro_new);
		// After the first-call dialog, the next key entered starts initialization instead of a
		// login check.
		activity.secretSafe.setInitMode(true);

	}

	/**
	 * Called when the "first call" dialog is cancelled without selecting a button.
	 */
	private static void onFirstCallCancel(final MasterKeyInput activity, final DialogInterface dialog) {

		SessionTimeout.recordAction(activity);
		// Cancelling the first-call dialog, for example with Back, exits the app.
		activity.secretSafe.exitApp(activity);

	}

	/**
	 * Called when the initialization was successfully completed.
	 */
	private static void onInitOkClick(final MasterKeyInput activity, final DialogInterface dialog, final int which) {

		SessionTimeout.recordAction(activity);

		// After initialization the initial-hints dialog follows, and its OK continues to the next
		// screen.
		activity.showDialog(7);

	}

	/**
	 * Called when the "limit for attempts reached" dialog is closed.
	 */
	private static void onLimitOk(final MasterKeyInput activity, final DialogInterface dialog, final int which) {

		SessionTimeout.recordAction(activity);
		activity.secretSafe.wipeDatabase(activity);

	}

	/**
	 * Called when the "no database access" dialog is closed.
	 */
	private static void onNoAccessOk(final MasterKeyInput activity, final DialogInterface dialog, final int which) {

		SessionTimeout.recordAction(activity);
		activity.secretSafe.exitApp(activity);

	}

	/**
	 * Called when the "destroy and exit" button is clicked in the "corrupt database" dialog.
	 */
	private static void onCorruptDestroy(final MasterKeyInput activity, final DialogInterface dialog, final int which) {

		SessionTimeout.recordAction(activity);
		try {
			// A failure while destroying is only logged. The app exits in either case.
			activity.secretSafe.destroyAllData();
		}
		catch (Throwable ex) {
			Log.e("secretsafefull.UI", "Cannot destroy database", ex);
		}
		activity.secretSafe.exitApp(activity);

	}

	/**
	 * Called when the "exit" button is clicked in the "corrupt database" dialog.
	 */
	private static void onCorruptExit(final MasterKeyInput activity, final DialogInterface dialog, final int which) {

		SessionTimeout.recordAction(activity);
		activity.secretSafe.exitApp(activity);

	}

	private void onCheckFinished(final CheckResult[] r) {

		if (this.progressDialog != null) {
			try {
				// dismiss may throw if the window is already gone. That is logged and the result
				// is still handled.
				this.progressDialog.dismiss();
			}
			catch (Exception e) {
				Log.w("secretsafefull.UI", "Dialog.dismiss()", e);
			}
			this.progressDialog = null;
		}
		// r[0] is always set by the worker thread, either the check result or a code 4 result on
		// an exception.
		handleInitResult(r[0]);

	}

	/**
	 * Closes the dialog for initial hints and proceeds to the next screen.
	 * @param dialog The dialog to close.
	 * @param which Ignored.
	 */
	private void dismissInitialHints(final DialogInterface dialog, final int which) {

		// The next screen is scheduled before the dialog is dismissed, so a failing dismiss cannot
		// stop the continuation.
		this.hideIntroAndContinue();
		try {
			dialog.dismiss();
		}
		catch (Exception e) {
			Log.w("secretsafefull.UI", "Dialog.dismiss()", e);
		}

	}

	/**
	 * Closes the dialog for recent changes and proceeds to the next screen.
	 * @param dialog The dialog to close.
	 * @param which Ignored.
	 */
	private void dismissRecentChanges(final DialogInterface dialog, final int which) {

		this.hideIntroAndContinue();
		try {
			dialog.dismiss();
		}
		catch (Exception e) {
			Log.w("secretsafefull.UI", "Dialog.dismiss()", e);
		}

	}

	/**
	 * Creates a dialog with initial hints.
	 * @return The constructed dialog.
	 */
	private Dialog createInitialHintsDialog() {

		final View view = LayoutInflater.from(this).inflate(R.layout.html_dialog, null);

		UiUtils.loadHelp(view.findViewById(R.id.html_text),
						 "initial_hints", "No hints for this language available.");

		return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(view)
			.setCancelable(false)
			.setTitle(R.string.title_initial_hints)
			.setPositiveButton(R.string.alert_dialog_ok,
			                   this::dismissInitialHints)
			.create();

	}

	/**
	 * Creates a dialog with recent changes.
	 * @return The constructed dialog.
	 */
	private Dialog createRecentChangesDialog() {

		final View view = LayoutInflater.from(this).inflate(R.layout.html_dialog, null);

		UiUtils.loadHelp(view.findViewById(R.id.html_text),
						 "recent_changes", "No changes");

		return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(view)
			.setCancelable(false)
			.setTitle(R.string.title_recent_changes)
			.setPositiveButton(R.string.alert_dialog_ok,
							   this::dismissRecentChanges)
			.create();

	}

	/**
	 * Go to the main screen.
	 */
	private void openNextScreen() {

		SessionTimeout.recordAction(this);

		// Import DB as a part of the launching intent ?
		if (this.launchUri != null) {
			final Intent i = new Intent();
			i.setClass(this, ImportExport.class);
			i.putExtra("EXTRA_URI_TO_SYNC_FROM", this.launchUri);
			this.startActivityForResult(i, 11);
		}
		else {
			final Intent i = new Intent();
			i.setClass(this, SecretList.class);
			this.startActivity(i);
			// Finishing removes the key input screen, so Back from the list does not return to it.
			this.finish();
		}

	}

	/*======================================================================*
	 * Overridden and overloaded methods
	 *======================================================================*/

	@Override
	protected int getIntroTextId() {

		return R.string.control_label_masterkey_intro;

	}

	@Override
	protected void cancelInput() {

		this.secretSafe.exitApp(this);

	}

	@Override
	public void onActivityResult(final int requestCode,
								 final int resultCode,
								 final Intent data) {
		// launchUri is cleared first, so the next openNextScreen goes to the list instead of
		// importing again. A cancelled import returns and stays on this screen.
		this.launchUri = null;
		if (resultCode == Activity.RESULT_CANCELED)
			return;
		switch (requestCode) {
		// Import finished
		case 11:
			this.openNextScreen();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		switch (id) {

		// First call
		case 1:
			return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.alert_first_call_title)
			.setCancelable(true)
			.setMessage(R.string.alert_first_call_text)
			.setPositiveButton(R.string.alert_dialog_ok,
			                   (dialog, which) -> onFirstCallOk(this, dialog, which))
			.setOnCancelListener(dialog -> onFirstCallCancel(this, dialog))
			.create();

		// Initialization finished
		case 2:
			// The message includes the typed key and the maximum number of attempts. It is
			// formatted before keyInput is cleared on the next line.
			final String msg = String.format(this.getResources().getString(R.string.alert_init_ok_text),
											 this.keyInput.getText(),
											 this.secretSafe.getMaxAttempts());
			this.keyInput.setText("");
			return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.alert_init_ok_title)
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(R.string.alert_dialog_ok,
			                   (dialog, which) -> onInitOkClick(this, dialog, which))
			.create();

		// Limit of attempts reached
		case 3:
			final String limitText = this.getResources().getString(R.string.alert_limit_reached_text);
			return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.alert_limit_reached_title)
			.setMessage(limitText)
			.setNeutralButton(R.string.alert_dialog_ok,
			                  (dialog, which) -> onLimitOk(this, dialog, which))
			.create();

		// No database access
		case 8:
			return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.alert_database_no_access_title)
			.setMessage(R.string.alert_database_no_access_text)
			.setNeutralButton(R.string.alert_dialog_ok,
			                  (dialog, which) -> onNoAccessOk(this, dialog, which))
			.create();

		// Corrupt database
		case 4:
			return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.alert_database_corrupt_title)
			.setMessage(R.string.alert_database_corrupt_text)
			.setPositiveButton(R.string.alert_database_corrupt_destroy,
							   (dialog, which) -> onCorruptDestroy(this, dialog, which))
			.setNegativeButton(R.string.alert_database_corrupt_exit,
							   (dialog, which) -> onCorruptExit(this, dialog, which))
			.create();

		// Initial hints
		case 7:

			return this.createInitialHintsDialog();

		// Recent changes
		case 6:

			return this.createRecentChangesDialog();

		default:

			return null;

		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Item id 1: help
		menu.add(Menu.NONE, 1, 1, R.string.menu_help)
				.setIcon(android.R.drawable.ic_menu_help);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		SessionTimeout.recordAction(this);

		// Only item 1 (help) is handled here; everything else goes to the superclass.
		if (item.getItemId() != 1) {
			return super.onOptionsItemSelected(item);
		}

		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setClass(this, HelpWindow.class);
		// Help opened before login always hides the revelation section.
		i.putExtra("EXTRA_HIDE_REVELATION", true);
		this.startActivity(i);
		return true;

	}

	@Override
	protected void onStart() {

		super.onStart();
		// The launch intent is re-read on each start, so a VIEW intent delivered after a restart
		// is still picked up.
		this.readLaunchUri();

	}

	@Override
	public void submit(final boolean hide) {

		SessionTimeout.recordAction(this);

		// A submit while a check's progress dialog is set only closes that dialog and starts no
		// new check. The running thread still posts its result.
		if (this.progressDialog != null) {
			try {
				this.progressDialog.dismiss();
			}
			catch (Exception e) {
				Log.w("secretsafefull.UI", "Dialog.dismiss()", e);
			}
			this.progressDialog = null;
			return;
		}
		else {
			// A one-element array carries the worker thread's result into the callback, which can
			// capture only effectively final variables.
			final CheckResult[] r = new CheckResult[1];
			this.progressDialog = ProgressDialog
				.show(this, "", this.getResources().getString(R.string.alert_masterkey_progress), true);
			final Handler handler = new Handler();
			final Runnable onFinished = () -> onCheckFinished(r);
			new Thread() {
				@Override
				public void run() {
					try {
						r[0] = secretSafe.checkMasterKey(keyInput.getText(), false);
					}
					catch (final Exception e) {
						Log.e("secretsafefull.UI", "\"Master password check failed!", e);
						// Any exception during the check becomes code 4. That opens the
						// corrupt-database dialog, which offers destroying the data.
						r[0] = new CheckResult(
							4,
							"Master password check not possible!\n\n" + e.getMessage(),
							Toast.LENGTH_LONG
						);
					}
					handler.post(onFinished);
				}
			}.start();
		}

		// Reached only when a check was started; the dismiss path above returns without hiding the
		// keyboard.
		if (hide) {
			UiUtils.hideKeyboard(this, this.keyInput);
		}

	}

	/*======================================================================*
	 * Attributes
	 *======================================================================*/

	/** If the app was launched via intent, the original intent's data URI goes here. */
	private Uri launchUri;


}
