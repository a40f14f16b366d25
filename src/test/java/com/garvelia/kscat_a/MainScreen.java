/*
 * Builds MainActivity under Robolectric and prints what it shows: its title, the visible text of
 * its content view, the message of each alert dialog still showing, and the activity it started
 * next. When that next activity is PermissionActivity, it builds that screen from the same intent
 * and prints it too. It then clicks the screen's next button and prints the activity and the
 * "permissions" array that the click starts.
 */
package com.garvelia.kscat_a;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command (mvn -B test -Dtest=MainScreen): starts MainActivity, the app's
 * launcher, under Robolectric and prints what its screen shows. Its name keeps it out of the
 * normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreen {

    @Test
    public void printMainScreen() throws Exception {
        // setup() runs the create, start and resume steps, and visible() attaches the window, so
        // the decor view below holds the laid-out content.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        System.out.println("==== " + m.getTitle());
        print(m.getWindow().getDecorView().findViewById(android.R.id.content));
        // Dialogs in the shadow's list that were already dismissed are skipped; only showing
        // AlertDialogs have a message to print.
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog)
                System.out.println("[dialog] " + shadowOf((AlertDialog) d).getMessage());
        Intent next = shadowOf(m).peekNextStartedActivity();
        if (next != null)
            System.out.println("[started] " + next.getComponent().getShortClassName());
        // The check uses the full class name, while the printout above shows only the short one.
        if (next != null && next.getComponent().getClassName().equals(PermissionActivity.class.getName())) {
            // the first run: its screen, then [다음]
            ScreenNav.createProviders();
            // Passing next hands PermissionActivity the exact intent and extras that MainActivity
            // sent.
            PermissionActivity p = Robolectric.buildActivity(PermissionActivity.class, next).setup().visible().get();
            System.out.println("==== first run");
            print(p.getWindow().getDecorView().findViewById(android.R.id.content));
            p.findViewById(R.id.pmsNext).performClick();
            next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            System.out.println("[다음] -> " + next.getComponent().getShortClassName() + " "
                    + Arrays.toString(next.getStringArrayExtra("permissions")));
        }
    }

    /**
     * Walks the tree depth-first and stops at any view that is not VISIBLE, so a hidden group
     * hides all of its children. A Button is a TextView too, so a button labelled 다음 prints as
     * [다음].
     */
    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView)
            System.out.println((v instanceof android.widget.Button ? "[" + ((TextView) v).getText() + "]"
                    : ((TextView) v).getText()));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
