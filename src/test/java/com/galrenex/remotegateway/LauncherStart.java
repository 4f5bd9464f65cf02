/*
 * Builds the activity named by the package's launch intent and prints the application class and
 * screen names. It then dumps every visible text of the screen's window and of each dialog still
 * showing. The dump walks the view tree depth first, so texts appear in layout order.
 */
package com.galrenex.remotegateway;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): launches the manifest's launcher activity through the app's own
 * MainApplication, with the cloud stand-in up, and prints what the first screen shows. Its name
 * keeps it out of the test run; run it with -Dtest=LauncherStart.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name from the launch intent, so the cast to an Activity class is
        // unchecked.
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("=== " + app.getClass().getSimpleName() + " started " + launcher.getSimpleName());
        print(screen.getWindow().getDecorView());
        // Dialogs shown earlier and since dismissed are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("=== dialog");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view) {
        // An invisible or gone view ends the walk for its whole subtree, so children of a hidden
        // group are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in parentheses: an empty field with the hint
            // Password prints (Password).
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
