/*
 * Runs the app once as a user would start it, steered by system properties, then writes a PNG of
 * the screen and prints the visible text. start launches the app against a StubServer and applies
 * the optional steps in a fixed order: music files, then search, then play and taps, then drawer.
 * shot and printText then record the result. shot draws open dialogs over the screen, printText
 * lists each dialog's text after the screen's, and both get those dialogs from shownDialogs.
 */
package com.solritra.murglar;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;


/**
 * The start command (README): runs the app as a user starts it, on Robolectric, against the
 * stand-in server, and writes a screenshot of what is on the screen.
 */
@RunWith(RobolectricTestRunner.class)
// A phone's screen, tall enough for the whole player sheet.
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            AppRun run = new AppRun(server);
            // With -Dmusic set, that folder's MP3 files are copied into the device's Music folder
            // before launch, so they are on storage when the app first looks.
            if (System.getProperty("music") != null) {
                DeviceMusic.copyFrom(new java.io.File(System.getProperty("music")));
            }
            View screen = run.startFromLauncher(Boolean.getBoolean("accept"), System.getProperty("login"), System.getProperty("open"));
            if (System.getProperty("search") != null) {
                AppRun.typeSearch(run.activity, System.getProperty("search"), true);
                AppRun.settle();
            }
            if (System.getProperty("play") != null) {
                // A tap on the row that shows the text plays it; the player sheet is pulled up,
                // and the views named by -Dtap (ids, e.g. repeatImageButton) are tapped on it.
                AppRun.row(screen, System.getProperty("play")).performClick();
                AppRun.runFor(2000);
                run.activity.expandSheet();
                // -Dtap is split on commas and empty pieces are skipped, so the default "" taps
                // nothing; each name is turned into an id of the app's own package when it is
                // used.
                for (String id : System.getProperty("tap", "").split(",")) {
                    if (!id.isEmpty()) {
                        screen.findViewById(run.app.getResources().getIdentifier(id, "id", run.app.getPackageName())).performClick();
                    }
                }
                AppRun.runFor(1000);
            }
            if (Boolean.getBoolean("drawer")) {
                DrawerLayout drawer = screen.findViewById(R.id.material_drawer_layout);
                // Opens without animation, so the drawer is fully out when the screenshot is
                // drawn.
                drawer.openDrawer(GravityCompat.START, false);
                AppRun.idle();
            }
            // Without -Dshot the file goes to target/screenshot.png, relative to the working
            // directory.
            shot(screen, System.getProperty("shot", "target/screenshot.png"));
            System.out.println("--- visible text ---");
            printText(screen);
            for (Dialog dialog : shownDialogs(screen)) {
                System.out.println("--- dialog ---");
                printText(dialog.getWindow().getDecorView());
            }
        } finally {
            // Runs even when a step throws, so the server never outlives the run.
            server.stop();
        }
    }

    static void shot(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs open over the screen (the update and news dialogs at start) are drawn on it.
        for (Dialog dialog : shownDialogs(root)) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog; the vertical offset is clamped at 0, so a dialog taller than the
            // screen keeps its top visible. For example, a 300-wide window on a 360-wide root is
            // shifted 30 to the right.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, Math.max(0, (root.getHeight() - window.getHeight()) / 2f));
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }

    static void printText(View view) {
        // A view that is not visible hides its whole subtree, since the method returns before
        // visiting children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Also matches TextView subclasses such as buttons and edit fields; empty text is skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }

    static List<Dialog> shownDialogs(View root) {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown and later closed are dropped, and so is a dialog whose own
            // window is the root, so a dialog is not drawn or printed twice.
            if (dialog.isShowing() && dialog.getWindow().getDecorView() != root) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }
}
