/*
 * Shared helpers used by the other test classes, plus a first-start test. settings() gives the
 * default preferences that SettingsActivity writes and MainActivity reads. start() stores this
 * version in the config preferences before building MainActivity, so the activity treats its news
 * as already seen. ReadingStateTest shows that a start without that value opens the welcome
 * dialog, while a later start does not.
 */
package kz.brinevo.myprayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity past the first start, the news of this version already seen. */
    static MainActivity start() {
        // commit writes synchronously, so the value is in place before the activity reads it in
        // setup.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.CONFIG_FILE_NAME, Context.MODE_PRIVATE)
                .edit().putString("ver", "2024.5").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstStartShowsWelcomeAndNews() {
        // Nothing is stored under "ver" here, so this is the first start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome instanceof AlertDialog);
        assertTrue(welcome.isShowing());
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/HTML/ADD/news.htm", shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.name_program), activity.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.nav_view));
        // The permission request holds at least two permissions, and the second is the storage
        // write permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // Favorites files live in this folder, so it must exist after the first start.
        assertTrue(new File(activity.getExternalFilesDir(null), "myprayers").isDirectory());
    }
}
