/*
 * Shows one secret read-only; the type parameter fixes the SecretData subclass that the concrete
 * screen binds. The item and its data arrive as the intent extras "secret" and "data". onCreate
 * sets the title and a modification line, then hands the data to bindSecretData. The edit menu
 * item opens the subclass's edit activity with ACTION_EDIT and the item id, which is the form that
 * EditSecretActivity reads. The session timeout is recorded, checked and saved across the
 * lifecycle in the same way as on the edit screen.
 */
package com.dalletra.secretsafefull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Date;

import app.secrets.CategoryCount;
import app.secrets.SecretItem;
import app.support.SecretData;
import app.support.TextUtil;
import app.ui.SessionTimeout;
import app.ui.UiUtils;

public abstract class SecretViewActivity<TSecretData extends SecretData> extends Activity {

    private SecretItem secretEntry;
    TSecretData secretData;
    SecretSafe secretSafe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiUtils.setHomeEnabled(this, true);
        super.onCreate(savedInstanceState);
        // When the session has timed out, setup stops before the views are created.
        if (SessionTimeout.isTimedOut(this)) {
            return; // Leave
        }

        secretSafe = (SecretSafe) getApplication();
        setContentView(getLayoutId());
        // initViews runs after setContentView, so subclasses can look up their views before the
        // data is bound.
        initViews();
        UiUtils.setHomeAsUp(this, true);
        UiUtils.setSecureWindow(this);

        Bundle extras = getIntent().getExtras();
        // Both extras are required; getExtras must not return null here.
        secretEntry = (SecretItem) extras.get("secret");
        //noinspection unchecked
        secretData = (TSecretData) extras.get("data");
        // Falls back to "-" as the window title.
        setTitle(TextUtil.orDefault(secretEntry.title, "-"));
        TextView modifiedView = findViewById(R.id.control_displayDialog_modified);
        // The line is shown only for a positive timestamp and only when the layout has this view.
        if (secretEntry.modified > 0 && modifiedView != null) {
            Date modifiedDate = new Date(secretEntry.modified);
            // With categories enabled, the line also names the categories and uses the medium date
            // format; without them, it uses the short date format.
            if (SecretSafe.useCategories) {
                String categories = CategoryCount.joinCategories(secretEntry.categories);
                modifiedView.setText (String.format (
                        getResources().getString(R.string.control_label_modified_cat), SecretSafe.dateMedium.format(modifiedDate), SecretSafe.timeShort.format(modifiedDate), categories));
            } else {
                modifiedView.setText (String.format (
                        getResources().getString(R.string.control_label_modified), SecretSafe.dateShort.format(modifiedDate), SecretSafe.timeShort.format(modifiedDate)));
            }
        }

        bindSecretData (secretData);

        if (savedInstanceState != null) {
            // Restore the time of the last user action after the activity was recreated
            SessionTimeout.setLastActionTime(savedInstanceState.getLong("lastAction", System.currentTimeMillis()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        UiUtils.setAlwaysShown (menu.add(0, Menu.FIRST + 0, 0, R.string.menu_edit)
            .setIcon(R.drawable.ic_menu_edit_holo), false);
        UiUtils.setAlwaysShown (menu.add(0, Menu.FIRST + 2, 1, R.string.menu_exit)
                .setIcon(R.drawable.ic_menu_exit_holo), false);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SessionTimeout.recordAction(this);
        switch (item.getItemId()) {
            case Menu.FIRST + 0:
                Intent editIntent = new Intent (Intent.ACTION_EDIT);
                editIntent.setClass(this, getEditActivityClass());
                // Passes the id under the "id" key that EditSecretActivity reads in edit mode.
                editIntent.putExtra("id", secretEntry.itemId);
                startActivity(editIntent);
                // Closing this view means the user does not come back to data that the edit may
                // change.
                finish();
                break;
            case Menu.FIRST + 2:
                // The application object handles exiting the app.
                secretSafe.exitApp(this);
                break;
            case Menu.FIRST + 1:
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SessionTimeout.restoreState (this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result of the timeout check is not used here.
        SessionTimeout.checkTimeout(this, secretSafe);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SessionTimeout.saveState (this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The timeout is checked again each time the activity becomes visible.
        SessionTimeout.finishIfTimedOut(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /* ====================================================================== */

    protected abstract int getLayoutId();
    protected abstract Class getEditActivityClass();
    protected abstract void initViews();
    protected abstract void bindSecretData (TSecretData decryptedSecretObject);
}
