/*
 * Robolectric tests for the toolbar options menu and the navigation drawer of MainActivity. The
 * helpers call the activity's own handlers with the real menu items instead of tapping: select for
 * options items, open for drawer items. The tests cover item visibility, colours, margins,
 * orientation, the settings screen, and links to other apps. Later steps depend on the state that
 * earlier selections leave, since the options toggle modes.
 */
package kz.brinevo.myprayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    static Menu options(MainActivity activity) {
        // Idling first runs pending menu work, so the items and their visibility are current when
        // read.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static void select(MainActivity activity, int id) {
        // findItem returns null for an id that is not in the toolbar menu.
        activity.onOptionsItemSelected(options(activity).findItem(id));
    }

    /** Picks a drawer item, as a tap on it does. */
    static void open(MainActivity activity, int id) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id));
    }

    private static boolean visible(MainActivity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id).isVisible();
    }

    private static int color(View view) {
        // Works only for a plain colour background; any other drawable makes the cast throw.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void hideAddonsAndOnlyOrthodoxSwitchDrawerItems() {
        MainActivity activity = MainActivityTest.start();
        // After start, addons are off, so both drawer items and the add item are hidden.
        assertFalse(visible(activity, R.id.v_pom_k));
        assertFalse(visible(activity, R.id.pr07));
        assertFalse(options(activity).findItem(R.id.add_fav1).isVisible());

        select(activity, R.id.hideaddons);
        assertTrue(visible(activity, R.id.v_pom_k));
        assertTrue(visible(activity, R.id.favorites2));
        assertTrue(options(activity).findItem(R.id.add_fav1).isVisible());

        // Only-orthodox mode is switched on while addons are on; both v_pom_k-style addon items
        // and pr07 and wlife are then shown.
        select(activity, R.id.onlyOrthodox);
        assertTrue(visible(activity, R.id.pr07));
        assertTrue(visible(activity, R.id.wlife));
        // Addons off again: pr07 stays visible, while wlife and the erase item are hidden.
        select(activity, R.id.hideaddons);
        // the items that both modes switch follow hide addons
        assertTrue(visible(activity, R.id.pr07));
        assertFalse(visible(activity, R.id.wlife));
        assertFalse(options(activity).findItem(R.id.erase_fav2).isVisible());
    }

    @Test
    public void hidingAddonsOnFavoritesGoesBackToStartTopic() {
        MainActivity activity = MainActivityTest.start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        select(activity, R.id.hideaddons);
        open(activity, R.id.favorites1);
        // Favorites 1 has no file here, so empty data is loaded rather than a toast.
        assertEquals("", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);

        select(activity, R.id.hideaddons);
        // Turning addons off while a favorites page is shown moves the drawer back to pr01 and
        // reloads the cached start page.
        assertEquals(R.id.pr01, nav.getCheckedItem().getItemId());
        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith(activity.getString(R.string.myprayer_tmp_file)));
    }

    @Test
    public void nightModeMarginsOrientationAboutAndExit() {
        MainActivity activity = MainActivityTest.start();
        WebView webView = activity.findViewById(R.id.webView);
        // The default day background; night mode sets gray on the layout, the WebView and the
        // drawer.
        assertEquals(Color.parseColor("#EBE3C1"), color(activity.findViewById(R.id.rl)));
        select(activity, R.id.nightmode);
        assertEquals(Color.GRAY, color(activity.findViewById(R.id.rl)));
        assertEquals(Color.GRAY, shadowOf(webView).getBackgroundColor());
        assertEquals(Color.GRAY, color(activity.findViewById(R.id.nav_view)));

        // The default left margin is 25, and toggling webview_margins sets the top margin to 0.
        assertEquals(25, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).leftMargin);
        select(activity, R.id.webview_margins);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).topMargin);

        // The orientation is locked after start, and the option toggles it to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        select(activity, R.id.screenOrientationLock);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        select(activity, R.id.about);
        assertEquals(activity.getString(R.string.О_программе), ShadowToast.getTextOfLatestToast());
        select(activity, R.id.exit);
        // exit finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsTakeEffectWhenMainScreenResumes() throws IOException {
        // Built without MainActivityTest.start, so this is a first start; the test does not depend
        // on the welcome dialog.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        select(activity, R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The main screen is stopped and later resumed, so the settings take effect on resume.
        main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((ListPreference) settings.findPreference("fontSize")).setValue("5");
        ((CheckBoxPreference) settings.findPreference("boldFont")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("colorTextDayMode")).setChecked(false);
        ((EditTextPreference) settings.findPreference("names_za_zdravie")).setText("Николая");
        settings.finish();
        main.restart().start().resume();

        WebView webView = activity.findViewById(R.id.webView);
        // The font size value "5" gives a text zoom of 200.
        assertEquals(200, webView.getSettings().getTextZoom());
        // With the day text colour turned off, the layout background is white.
        assertEquals(Color.WHITE, color(activity.findViewById(R.id.rl)));
        // After a page finishes, the font weight is set through a script passed to loadUrl, and
        // here it is "normal" because bold is off.
        activity.myViewClient.onPageFinished(webView, "file:///android_asset/HTML/ADD/news.htm");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("\"font-weight\", \"normal\""));

        open(activity, R.id.pr01);
        // The name from the settings appears in the regenerated start page.
        assertTrue(PrayerPagesTest.cachedPage(activity).contains("Помяни, Господи, Николая."));
    }

    @Test
    public void linksOpenChoosersOrToastWhenNothingHandlesThem() {
        MainActivity activity = MainActivityTest.start();
        open(activity, R.id.nav_view2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Links are wrapped in a chooser, and the real intent is carried in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.azbyka), view.getDataString());

        open(activity, R.id.nav_send);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals(activity.getString(R.string.email), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.textmail), send.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checks on, a start that no installed activity can handle throws, so the
        // app's error path shows a toast for the site link and another for mail.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open(activity, R.id.nav_view1);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        open(activity, R.id.nav_send);
        assertEquals(activity.getString(R.string.Нет_установленного_почтового_клиента), ShadowToast.getTextOfLatestToast());
    }
}
