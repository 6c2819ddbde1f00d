/*
 * Shows the bundled HTML help page in a zoomable WebView, under the same session timeout checks as
 * the other screens: onCreate, onStart and onResume each test for a timeout before doing their
 * work. The page is loaded again on every resume rather than once in onCreate. The section between
 * the START and END markers is left out when the fake password is in use or the launching intent
 * asks for it, as MasterKeyInput does. The menu exits the whole app, while the home arrow closes
 * only this window.
 */
package com.dalletra.secretsafefull;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.ui.SessionTimeout;
import app.ui.UiUtils;

/**
 * Displays a HTML help page.
 */
public class HelpWindow extends Activity {

    /*======================================================================*
     * Attributes
     *======================================================================*/

    /** The web view for displaying the HTML content. */
    private WebView helpView;

    // Reference to application properties
    private SecretSafe app;

    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        UiUtils.setHomeEnabled(this, true);
        super.onCreate(savedInstanceState);
        // Returning here skips setContentView, so helpView is never assigned for this instance.
        if (SessionTimeout.isTimedOut(this)) return;
        this.app = (SecretSafe) this.getApplication();

        this.setContentView(R.layout.help_window);

        this.helpView = this.findViewById(R.id.control_help_wv);
        WebSettings webSettings = this.helpView.getSettings();
        webSettings.setBuiltInZoomControls(true);

        UiUtils.setHomeAsUp(this, true);
        UiUtils.setSecureWindow(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Item id 1: exit the application
        final MenuItem exitItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_exit);
        exitItem.setIcon(R.drawable.ic_menu_exit_holo);
        UiUtils.setAlwaysShown(exitItem, false);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Every menu selection counts as user activity for the session timeout, including items
        // handed on to super.
        SessionTimeout.recordAction(this);
        switch(item.getItemId()) {

        // Terminate the application ...
        case 1:
            this.app.exitApp(this);
            return true;

        // The up arrow closes only this help window, whereas item 1 ends the whole application.
        case android.R.id.home:
            this.finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        SessionTimeout.restoreState(this, savedInstanceState);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // If the session has timed out, no help content is loaded.
        if (SessionTimeout.checkTimeout(this, this.app))
            return;

        // Because this check runs on each resume, a change to fakePasswordUsed takes effect when
        // the user comes back to this window.
        if (this.app.fakePasswordUsed || this.getIntent().getBooleanExtra("EXTRA_HIDE_REVELATION", false)) {
            // Remove revelation part ...
            UiUtils.loadHelpWithPattern(this.helpView, "help", "No help available!", "<!-- START -->.*<!-- END -->");
        }
        else {
            UiUtils.loadHelp(this.helpView, "help", "No help available!");
        }

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The timeout bookkeeping travels in the saved bundle so that it survives recreation of
        // the activity.
        SessionTimeout.saveState(this, outState);
    }

    @Override
    protected void onStart() {

        super.onStart();
        SessionTimeout.finishIfTimedOut(this);

    }

}
