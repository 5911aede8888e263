/*
 * Robolectric tests for reading behaviour and for the state MainActivity keeps. They cover volume
 * keys and back, saved modes, topic and version across a restart and a recreate, and MyLicense's
 * signature and installer checks. State written by the first activity, such as the night mode, the
 * topic and the version, is read by the next one on creation. The licence test changes the package
 * manager's record for the app before each check.
 */
package kz.brinevo.myprayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadingStateTest {

    private static final String EVENING = "file:///android_asset/HTML/MAIN/Молитвы/Утро Вечер/Молитвы вечерние.htm";

    @Test
    public void volumeKeysPageAndBackClosesDrawerThenStepsBack() {
        MainActivity activity = MainActivityTest.start();
        // Volume keys are consumed on both down and up, so dispatchKeyEvent returns true.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));

        WebView webView = activity.findViewById(R.id.webView);
        MenusTest.open(activity, R.id.psalm);
        // With back history, back steps the WebView back once instead of finishing.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // A one-element array, so the anonymous listener can update it.
        int[] drawerState = {DrawerLayout.STATE_IDLE};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        // Opened without animation; back then starts closing the drawer (settling) and does not
        // step the WebView back again.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void modesTopicAndVersionSurviveRestartAndRotation() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The welcome dialog of the first start; the second start must not show another one.
        Dialog welcome = ShadowDialog.getLatestDialog();
        MenusTest.select(first.get(), R.id.nightmode);
        MenusTest.select(first.get(), R.id.hideaddons);
        MenusTest.open(first.get(), R.id.pr03);
        // Destroyed so the second activity reads only the saved state.
        first.pause().stop().destroy();

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(welcome == ShadowDialog.getLatestDialog());
        MainActivity activity = second.get();
        assertTrue(MenusTest.options(activity).findItem(R.id.nightmode).isChecked());
        // Night mode and the topic are restored, while hide addons comes back unchecked.
        assertFalse(MenusTest.options(activity).findItem(R.id.hideaddons).isChecked());
        assertEquals(EVENING, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(R.id.pr03, ((NavigationView) activity.findViewById(R.id.nav_view)).getCheckedItem().getItemId());

        MenusTest.select(activity, R.id.nightmode);
        // After night mode is switched off, recreate keeps the off state and the evening page.
        activity = second.recreate().get();
        ShadowLooper.idleMainLooper();
        assertFalse(MenusTest.options(activity).findItem(R.id.nightmode).isChecked());
        assertEquals(EVENING, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void licenceRefusesUnsignedWronglySignedAndNonStoreBuilds() throws Exception {
        Context context = MainActivityTest.start();
        // The default test package has no signature, so getSignature returns "" and the check is
        // false; with no installer set, checkInstaller is false.
        assertFalse(MyLicense.checkSignature(context));
        assertEquals("", MyLicense.getSignature(context));
        assertFalse(MyLicense.checkInstaller(context));

        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The package record is replaced with a three-byte signature, so getSignature returns 29
        // characters, but they do not match the expected value.
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        shadowOf(context.getPackageManager()).installPackage(info);
        assertEquals(29, MyLicense.getSignature(context).length());
        assertFalse(MyLicense.checkSignature(context));

        // With the Play Store as installer, checkInstaller passes.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        assertTrue(MyLicense.checkInstaller(context));
    }
}
