package com.garvelia.kscat_a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.widget.TextView;

import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.sqlite.DBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

/** Walks the screens the way the app does: click a view, take the started intent, start that screen. */
class ScreenNav {
    /**
     * Fixed values shared by the screen tests; READER is the model main() stores for the last
     * connected reader.
     */
    static final String TID = "DPT0TEST01";
    static final String BIZ = "1234567890";
    static final String READER = "#####TESTREADER1";

    static StateSetting app() {
        return (StateSetting) RuntimeEnvironment.getApplication();
    }

    /** The main screen after the first run, with the reader model a connected reader left behind. */
    static MainActivity main() {
        // The preferences and permissions must be in place before setup(), which runs onCreate and
        // onResume.
        app().getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit().putInt("FIRST_VIEW", 1).commit();
        shadowOf(app()).grantPermissions(Utils.PERMISSIONS);
        app().getSharedPreferences("Variable", Context.MODE_PRIVATE).edit().putString("ReaderModelNo", READER).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks id and starts the screen the click asked for, with its intent. */
    static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the queue, so each click's intent is
        // taken once; it is null if the click started nothing.
        return start(shadowOf(from).getNextStartedActivity(), screen);
    }

    static <T extends Activity> T start(Intent intent, Class<T> screen) {
        // Checks the intent targets the expected screen before building it; an intent with no
        // component fails here with a NullPointerException.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** What Android does at the process start and Robolectric doesn't: creates the manifest's providers. */
    static void createProviders() throws Exception {
        // providers is null when the manifest declares none, and then this loop throws.
        for (ProviderInfo p : app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
    }

    /** Test mode with the server setting at a local port, so requests connect there. */
    static void serverAt(int port) {
        HashMap<String, String> map = new HashMap<>();
        map.put("IP", "127.0.0.1");
        map.put("port", String.valueOf(port));
        map.put("devCheck", "0");
        new DBHelper(app()).setAppSettings("addSetting", "server", map);
        // Called after the write, so it reads the row just stored.
        app().getServerSettingDB();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown yet.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    static void dialogOk() {
        // Throws if no dialog is showing; the idle runs whatever the click posted to the main
        // looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
