/*
 * Launches MasterKeyInput through TestApp and expects the first-call alert on top, with its title
 * and message taken from the string resources. It then walks both view trees for visible text and
 * composes the activity window and the dialog, centred, onto one bitmap. NATIVE graphics mode lets
 * Robolectric draw real pixels, so the saved PNG shows the layout.
 */
package com.dalletra.secretsafefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher on a fresh install, prints what the first screen holds and
 * draws it to first-screen.png in the build directory (README: how to start the app).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void freshInstallShowsFirstCallDialog() throws Exception {
        MasterKeyInput input = TestApp.launch();
        assertTrue(input.getApplication() instanceof SecretSafe);
        // latestDialog must be an AlertDialog, or this cast fails the test.
        AlertDialog dialog = (AlertDialog) TestApp.latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(input.getString(R.string.alert_first_call_title), shadowOf(dialog).getTitle().toString());
        assertEquals(input.getString(R.string.alert_first_call_text), shadowOf(dialog).getMessage().toString());

        View screen = input.getWindow().getDecorView();
        View dialogView = dialog.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder("First screen:\n");
        collectTexts(screen, texts);
        texts.append("Dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
        collectTexts(dialogView, texts);
        System.out.print(texts);

        // The bitmap takes the activity window's size; the dialog is drawn after the screen so it
        // sits on top.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Moves the origin by half the size difference to centre the dialog; e.g. a 1080 by 1920
        // screen and a 900 by 600 dialog give an offset of 90, 660.
        canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
        dialogView.draw(canvas);
        // The build.dir system property picks the folder, else target relative to the working
        // directory.
        File png = new File(System.getProperty("build.dir", "target"), "first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Appends every visible TextView with text, depth first in child order; a hidden group ends
     * the walk before its children, so its whole subtree is left out.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
