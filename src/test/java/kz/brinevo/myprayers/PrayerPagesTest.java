/*
 * Robolectric tests for the pages MainActivity builds. The start topic and linked pages that hold
 * name placeholders are written to a file in the cache folder, with names taken from the settings
 * or a default, and loaded from there. Other pages load straight from the assets. cachedPage
 * checks that the WebView loaded the cache file and returns its text. The last test walks every
 * checkable drawer item and checks that its asset or cached page exists.
 */
package kz.brinevo.myprayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrayerPagesTest {

    private static final String ASSETS = "file:///android_asset/";

    static String cachedPage(MainActivity activity) throws IOException {
        File page = new File(activity.getCacheDir(), activity.getString(R.string.myprayer_tmp_file));
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///" + page.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
        return new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startTopicShowsNamesFromSettingsOrDefault() throws IOException {
        MainActivityTest.settings().edit()
                .putString("names_za_zdravie", "Иоанна, Марии")
                .putString("names_za_pochiv", "")
                .commit();
        MainActivity activity = MainActivityTest.start();

        String page = cachedPage(activity);
        // The setting's names replace the placeholder as they are.
        assertTrue(page.contains("Помяни, Господи, Иоанна, Марии."));
        // An empty setting falls back to the default names string.
        assertTrue(page.contains("Помяни, Господи, " + activity.getString(R.string.имена) + "."));
        // No placeholder may be left unreplaced.
        assertFalse(page.contains("[ИМЕНА_"));
        // the page's folder is copied beside it
        assertTrue(new File(activity.getCacheDir(), "Молитвы вечерние.htm").exists());
    }

    @Test
    public void linkToPrayerWithNamesIsTakenOver() throws IOException {
        MainActivityTest.settings().edit().putString("names_za_bol", "Петра").commit();
        MainActivity activity = MainActivityTest.start();
        WebView webView = activity.findViewById(R.id.webView);

        // A link to an asset page with names is taken over (true) and written to the cache with
        // the bol names inserted; the encoded path must match the asset for the heading below to
        // appear.
        assertTrue(activity.myViewClient.shouldOverrideUrlLoading(webView, ASSETS
                + "HTML/MAIN/%D0%9C%D0%BE%D0%BB%D0%B8%D1%82%D0%B2%D1%8B/"
                + "%D0%94%D1%80%D1%83%D0%B3%D0%B8%D0%B5%20%D0%BC%D0%BE%D0%BB%D0%B8%D1%82%D0%B2%D1%8B/"
                + "%D0%9C%D0%BE%D0%BB%D0%B8%D1%82%D0%B2%D1%8B%20%D0%BE%20%D0%B1%D0%BE%D0%BB%D1%8F%D1%89%D0%B8%D1%85.htm"));
        String page = cachedPage(activity);
        assertTrue(page.contains("<h1>Молитвы о болящих</h1>"));
        assertTrue(page.contains("Помяни, Господи, Петра."));
        // A page without names is left to the WebView (false).
        assertFalse(activity.myViewClient.shouldOverrideUrlLoading(webView,
                ASSETS + "HTML/ADD/notes.htm"));
        // a link with no path, such as a mail link, is left to the WebView
        assertFalse(activity.myViewClient.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
    }

    @Test
    public void everyDrawerPageIsInTheAssets() throws IOException {
        MainActivity activity = MainActivityTest.start();
        WebView webView = activity.findViewById(R.id.webView);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        String error = activity.getString(R.string.ошибка_чтения_данных);
        int pages = 0;
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem item = drawer.getItem(i);
            // Non-checkable items open no page, and the favorites items depend on files, so they
            // are skipped.
            if (!item.isCheckable() || item.getItemId() == R.id.favorites1 || item.getItemId() == R.id.favorites2) {
                continue;
            }
            activity.onNavigationItemSelected(item);
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url.startsWith(ASSETS)) {
                // Asset URLs are checked by opening the path after the prefix; read() is -1 for an
                // empty file, and > 0 also fails on a leading zero byte.
                try (InputStream in = activity.getAssets().open(url.substring(ASSETS.length()))) {
                    assertTrue(url, in.read() > 0);
                }
            } else {
                // Cached pages must not contain the read error text the app writes when a source
                // can't be read.
                assertFalse(item.getTitle().toString(), cachedPage(activity).contains(error));
            }
            pages++;
        }
        // Counts the items visited, so adding or removing a drawer page changes this number.
        assertEquals(53, pages);
        try (InputStream font = activity.getAssets().open("fonts/MonomakhUnicode.otf")) {
            // The font asset must open; read() >= 0 means it has at least one byte.
            assertTrue(font.read() >= 0);
        }
    }
}
