/*
 * Runs a prayer-book reader: onNavigationItemSelected turns the selected or stored drawer id into
 * a bundled HTML page, a cached copy with the user's names substituted, a favorites text file, or
 * an external intent. Flags and the current topic are restored in onCreate from the Bundle or the
 * Config preferences and saved in onStop, while font and name settings are reread in each onResume
 * before the topic reloads. MyViewClient hides the WebView during loads, injects font styling and
 * reveals the page after a delay, then setScrolling restores the scroll fraction captured in
 * onStop. SelFavAsyncTask, LoadFavorites and EraseFavorites share the favorites files under
 * getExternalPath.
 */
package kz.brinevo.myprayers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Acts as its own drawer listener; onNavigationItemSelected is also called directly with null to
 * redraw whichever topic idTopic holds, which is how settings changes, returns from other screens
 * and favorites edits refresh the page.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Single client instance attached in onCreate; as an inner class it reads idTopic, the font
     * flags and loadingTextView of this activity, so those fields must be set before pages load.
     */
    MyViewClient myViewClient = new MyViewClient();
    /**
     * These defaults apply only when neither the saved Bundle nor the Config preferences hold a
     * value for the matching key.
     */
    private boolean isOnlyOrthodox = true;
    private boolean isHideAddons = true;
    private boolean isNightMode = false;
    private boolean isScreenOrientationLock = true;

    /**
     * Each key is used for both the instance-state Bundle and the Config preferences, so onCreate
     * can read either source with the same names.
     */
    private static final String ONLY_ORTHODOX = "isOnlyOrthodox";
    private static final String HIDE_ADDONS = "isHideAddons";
    private static final String NIGHT_MODE = "isNightMode";
    private static final String WEBVIEW_MARGINS = "isWebviewMargins";
    private static final String SCREEN_ORIENTATION_LOCK = "isScreenOrientationLock";
    private static final String VER = "ver";
    private static final String ID_TOPIC = "idTopic";

    /**
     * Version name last recorded; an empty value means no version was ever stored, which onCreate
     * treats as a first run and answers with the welcome dialog.
     */
    private String ver = "";
    private boolean license = false;
    /**
     * Config preferences holding the activity state written in onStop; sp below is the default
     * preference file, read for font and name settings.
     */
    private SharedPreferences sPref;
    SharedPreferences sp;
    /**
     * Font size step from 1 to 6 as mapped in initWebView; 3 is normal and any other number also
     * falls back to normal. It stays 3 until readFontSettings runs in onResume.
     */
    int fontSize = 3;
    boolean boldFont = true;
    boolean colorTextDayMode = true;
    boolean colorMenuDayMode = true;
    boolean churchFont = false;
    /**
     * When true, initWebView puts webViewMargins pixels on every side of the WebView; otherwise
     * the margins are zero.
     */
    boolean isWebViewMargins = true;
    /**
     * Margin in pixels; initWebView also compares the current left margin against it to decide
     * whether the layout params need replacing.
     */
    private static final int webViewMargins = 25;

    private WebView webView;
    private TextView loadingTextView;
    /**
     * URL prefix taken from a string resource and prepended to every relative asset path passed to
     * loadUrl.
     */
    private String resourceDir;
    /**
     * Path, relative to resourceDir, of the page for idTopicStart and of the fallback page for
     * unknown ids.
     */
    private String resourceDirStart;
    /**
     * Menu id of the topic on screen; only checkable drawer items change it, and it is stored as
     * an int in both the Bundle and the preferences.
     */
    private int idTopic;
    private int idTopicStart;

    /**
     * Folder name resolved by getExternalPath under the app's external files directory;
     * java.io.File normalizes the leading and trailing slashes, so the child resolves to a plain
     * subfolder.
     */
    final String favPathName = "/myprayers/";
    final String favFileName1 = "ОСНОВНОЕ.txt";
    final String favFileName2 = "НУЖНОЕ.txt";

    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult.
     */
    final static public int REQUEST_READ_WRITE_STORAGE = 112;

    /**
     * Scroll position as a fraction of content height, 0 meaning top; set in onStop by
     * getScrollWebView and consumed once by setScrolling, which resets it to 0. Topic changes and
     * some index pages also reset it.
     */
    private float scrollTopic = 0;


    /**
     * Creates the favorites folder right away when both storage permissions are already granted;
     * otherwise asks for them, and the answer arrives asynchronously in
     * onRequestPermissionsResult.
     */
    private void requestPermission(Activity activity) {
        if (
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted, proceed with file access
            createFavDir();
        } else {
            // Request permission
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    REQUEST_READ_WRITE_STORAGE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which belongs to READ_EXTERNAL_STORAGE because results
        // follow the order of the requested array; an empty array, as after a cancelled request,
        // does nothing.
        if (requestCode == REQUEST_READ_WRITE_STORAGE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createFavDir();
            }
         }
    }

    /**
     * Locks or frees rotation. On API 18 and later SCREEN_ORIENTATION_LOCKED keeps whatever
     * rotation is current; older versions approximate it by choosing portrait or landscape from
     * the current configuration. Any exception is ignored, leaving the previous orientation
     * request in place.
     */
    private void initScreenOrientationLock(boolean isScreenOrientationLock) {
        try {
            if (isScreenOrientationLock) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                } else {
                    if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Sets license from MyLicense.checkSignature, with any exception counting as unlicensed, then
     * picks the title string by that result. The title comparison skips the update when the title
     * already matches, so repeated calls from onResume change nothing; both branches show the
     * donate item.
     */
    private void initLicense() {
        license = false;
        try {
            if (MyLicense.checkSignature(this)) license = true;
        } catch (Exception ignored) {
        }
        try {
            NavigationView navigationView = findViewById(R.id.nav_view);
            if (license) {
                if (!getTitle().equals(getString(R.string.name_program2))) {
                    setTitle(getString(R.string.name_program2));
                    navigationView.getMenu().findItem(R.id.donate).setVisible(true);
                }
            } else {
                if (!getTitle().equals(getString(R.string.name_program))) {
                    setTitle(getString(R.string.name_program));
                    navigationView.getMenu().findItem(R.id.donate).setVisible(true);
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Order matters: the layout must be set before any findViewById, webView must exist before
     * initLicense, initWebView and the mode setters, and the stored topic and flags must be read
     * before the menu and page are drawn. Font and name settings are not read here; onResume,
     * which follows, reads them and reloads the topic.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The folder is created before asking permission, and requestPermission creates it again
        // once access is confirmed; createFavDir does nothing when it already exists.
        createFavDir();
        requestPermission(this);
        // Placeholder strings are loaded before any name substitution; showPrayerWithNameChange
        // also reloads them itself.
        initTagNames();

        loadingTextView = findViewById(R.id.loadingTextView);
        // Keeps the display on while this activity is in front, so a long prayer can be read
        // without the screen timing out.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //разрешение открывать файлы на Android 7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method disableDeathOnFileUriExposureMethod = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                disableDeathOnFileUriExposureMethod.invoke(null);
            } catch (Exception ignored) {
            }
        }


        resourceDir = getString(R.string.resource_directory);

        // The first drawer item doubles as the start topic: it is the default idTopic, the target
        // when favorites are hidden, and the id onNavigationItemSelected maps to resourceDirStart.
        idTopicStart = R.id.pr01;
        resourceDirStart = "MAIN/Молитвы/Утро Вечер/Молитвы утренние.htm";

        sPref = getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // A non-null Bundle means the activity is being recreated, so its values take precedence
        // over the Config preferences. Both paths reset scrollTopic, so a scroll fraction is only
        // restored within one instance, between onStop and the next onResume.
        if (savedInstanceState != null) {
            isOnlyOrthodox = savedInstanceState.getBoolean(ONLY_ORTHODOX, isOnlyOrthodox);
            isHideAddons = savedInstanceState.getBoolean(HIDE_ADDONS, isHideAddons);
            isNightMode = savedInstanceState.getBoolean(NIGHT_MODE, isNightMode);
            isWebViewMargins = savedInstanceState.getBoolean(WEBVIEW_MARGINS, isWebViewMargins);
            isScreenOrientationLock = savedInstanceState.getBoolean(SCREEN_ORIENTATION_LOCK, isScreenOrientationLock);
            idTopic = savedInstanceState.getInt(ID_TOPIC, idTopicStart);
            ver = savedInstanceState.getString(VER, ver);
            scrollTopic = 0;
        } else {
            isOnlyOrthodox = sPref.getBoolean(ONLY_ORTHODOX, isOnlyOrthodox);
            isHideAddons = sPref.getBoolean(HIDE_ADDONS, isHideAddons);
            isNightMode = sPref.getBoolean(NIGHT_MODE, isNightMode);
            isWebViewMargins = sPref.getBoolean(WEBVIEW_MARGINS, isWebViewMargins);
            isScreenOrientationLock = sPref.getBoolean(SCREEN_ORIENTATION_LOCK, isScreenOrientationLock);
            idTopic = sPref.getInt(ID_TOPIC, idTopicStart);
            ver = sPref.getString(VER, ver);
            scrollTopic = 0;
        }

        // Applied as soon as the flag is known, so the orientation request is in effect before the
        // views are set up.
        initScreenOrientationLock(isScreenOrientationLock);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        webView = findViewById(R.id.webView);

        initLicense();
        initWebView();

        webView.setWebViewClient(myViewClient);

        // When the build's version differs from the stored one, the news page is shown instead of
        // the stored topic; an empty stored version additionally shows the welcome dialog. ver is
        // only updated in memory here and reaches the preferences in onStop.
        String newVer = BuildConfig.VERSION_NAME;
        if (!newVer.equals(ver)) {
            idTopic = R.id.news;

            if (ver.equals("")) {
                new AlertDialog.Builder(this)
                        .setTitle("Добро пожаловать в приложение \"Молитвослов\"!")
                        .setMessage("Для выбора молитвы используйте кнопку меню в верхнем левом углу программы.\n" +
                                "Эта кнопка обычно отображается как три горизонтальные черточки  ☰\n" +
                                "Для включения дополнительных функций программы используйте кнопку меню в верхем правом углу программы.\n" +
                                "Эта кнопка обычно отображается как три вертикальные точки ⋮\n" +
                                "\n" +
                                "Приятного пользования! Оцените пожалуйста программу в Google Play!")
                        .setPositiveButton("Хорошо 💯", new DialogInterface.OnClickListener() {
                            // The button only closes the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_menu_info_details)
                        .show();
            }
            ver = newVer;
        }

        // Marks the stored topic in the drawer; any exception from the lookup is ignored so
        // startup continues.
        try {
            navigationView.setCheckedItem(idTopic);
        } catch (Exception ignored) {
        }
        // The orthodox filter runs before the add-on filter because both toggle several of the
        // same items, and the later call decides their final visibility.
        // onNavigationItemSelected(null) then loads idTopic.
        setOnlyOrthodoxMode(isOnlyOrthodox);
        setHideAddonsMode(isHideAddons);
        setColorMode(isNightMode);
        onNavigationItemSelected(null);

    }

    /**
     * Stores the same state as onStop except scrollTopic, which onCreate resets anyway.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(ONLY_ORTHODOX, isOnlyOrthodox);
        savedInstanceState.putBoolean(HIDE_ADDONS, isHideAddons);
        savedInstanceState.putBoolean(NIGHT_MODE, isNightMode);
        savedInstanceState.putBoolean(WEBVIEW_MARGINS, isWebViewMargins);
        savedInstanceState.putBoolean(SCREEN_ORIENTATION_LOCK, isScreenOrientationLock);
        savedInstanceState.putInt(ID_TOPIC, idTopic);
        savedInstanceState.putString(VER, ver);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Name of the private preference file behind sPref.
     */
    static final String CONFIG_FILE_NAME = "Config";

    /**
     * Persists the flags, topic and version, and records the current scroll fraction in memory
     * only, so the reload triggered from onResume can return to the same place. apply writes
     * asynchronously.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(ONLY_ORTHODOX, isOnlyOrthodox);
        ed.putBoolean(HIDE_ADDONS, isHideAddons);
        ed.putBoolean(NIGHT_MODE, isNightMode);
        ed.putBoolean(WEBVIEW_MARGINS, isWebViewMargins);
        ed.putBoolean(SCREEN_ORIENTATION_LOCK, isScreenOrientationLock);
        ed.putInt(ID_TOPIC, idTopic);
        ed.putString(VER, ver);
        scrollTopic = getScrollWebView();
        ed.apply();
    }


    /**
     * Back first closes an open drawer, then walks WebView history. The superclass is never
     * called, so this key never finishes the activity, and with no history it does nothing.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (webView.canGoBack()) {
                try {
                    // Opaque URLs such as about: or data: ones have no path in java.net.URI; for
                    // those the history is dropped and the page reloaded instead of going back. A
                    // URL that java.net.URI cannot parse makes back do nothing.
                    URI uri = new URI(webView.getOriginalUrl());
                    if (uri.getPath() == null) {
                        webView.clearHistory();
                        webView.reload();
                    } else {
                        webView.goBack();
                    }
                } catch (URISyntaxException e) {
                }
            }
        }
    }

    /**
     * Options menu captured in onCreateOptionsMenu; it is null before that, and favMenuControl
     * relies on its own try block to skip the work then.
     */
    private Menu mOptionsMenu;

    /**
     * Each lookup sits in its own try so a missing item does not stop the rest; check marks mirror
     * the fields because onOptionsItemSelected derives the new value from the current mark.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        mOptionsMenu = menu;
        // Called here because earlier calls ran while mOptionsMenu was still null.
        favMenuControl();
        try {
            MenuItem item = menu.findItem(R.id.hideaddons);
            item.setChecked(isHideAddons);
            item.setVisible(true);
        } catch (Exception e) {
        }

        try {
            MenuItem item = menu.findItem(R.id.onlyOrthodox);
            item.setChecked(isOnlyOrthodox);
            item.setVisible(true);
        } catch (Exception e) {
        }

        try {
            MenuItem item = menu.findItem(R.id.screenOrientationLock);
            item.setChecked(isScreenOrientationLock);
            item.setVisible(true);
        } catch (Exception e) {
        }

        try {
            MenuItem item = menu.findItem(R.id.nightmode);
            item.setVisible(true);
            item.setChecked(isNightMode);
        } catch (Exception e) {
        }

        try {
            MenuItem item = menu.findItem(R.id.webview_margins);
            item.setVisible(true);
            item.setChecked(isWebViewMargins);
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Hides the listed drawer items when the flag is true and shows them when false. Seven of them
     * are also toggled by setHideAddonsMode, so whichever of the two runs last sets their
     * visibility: with orthodox-only on and add-ons shown, wlife ends visible. A missing item
     * skips the remaining updates.
     */
    private void setOnlyOrthodoxMode(boolean setMode) {
        boolean isAnother = !setMode;
        try {
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.getMenu().findItem(R.id.pr07).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.pr07l).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.pr08).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.catechesis).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.konkordienbuch).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.nav_view7).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.wlife).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.IH).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.notes).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.rasn_st).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.nav_view1).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.ev).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.isr).setVisible(isAnother);
            navigationView.getMenu().findItem(R.id.eastern).setVisible(isAnother);
        } catch (Exception ignore) {
        }
    }

    /**
     * Shows or hides add-on drawer items, including both favorites entries and their editor
     * entries, then syncs the favorites actions in the options menu. If add-ons are hidden while a
     * favorites topic is open, idTopic falls back to the start topic and that page is loaded, so a
     * hidden item never stays selected.
     */
    private void setHideAddonsMode(boolean setMode) {

        boolean isAddons = !setMode;
        try {
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.getMenu().findItem(R.id.v_pom_k).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.wlife).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.IH).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.notes).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.rasn_st).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.nav_view1).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.nav_view2).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.nav_view3).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.nav_view4).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.konkordienbuch).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.nav_view5).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.nav_view6).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.nav_view7).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.mol_pr).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.pictures).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.nav_ogkochetkov).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.irinaball).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.dunaev).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.nav_foma).setVisible(isAddons);

            navigationView.getMenu().findItem(R.id.favorites1).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.favorites2).setVisible(isAddons);

            navigationView.getMenu().findItem(R.id.goTextEditorfav1).setVisible(isAddons);
            navigationView.getMenu().findItem(R.id.goTextEditorfav2).setVisible(isAddons);

            favMenuControl();

            if ((idTopic == R.id.favorites1 || idTopic == R.id.favorites2) && !isAddons) {
                idTopic = idTopicStart;
                navigationView.setCheckedItem(idTopic);
                onNavigationItemSelected(null);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Colours only the backgrounds of the layout, the WebView and the drawer; page text is styled
     * in onPageFinished. Night mode uses gray for all three; day mode uses white unless the
     * matching preference selects the fixed tones parsed below.
     */
    private void setColorMode(boolean setMode) {
        try {
            int newDayModeColor = Color.WHITE;
            int newDayModeColorMenu = Color.WHITE;

            if (colorTextDayMode) newDayModeColor = Color.parseColor("#EBE3C1");
            if (colorMenuDayMode) newDayModeColorMenu = Color.parseColor("#F4F5E5");

            RelativeLayout rl = findViewById(R.id.rl);
            if (setMode) {
                rl.setBackgroundColor(Color.GRAY);
                webView.setBackgroundColor(Color.GRAY);
            } else {
                webView.setBackgroundColor(newDayModeColor);
                rl.setBackgroundColor(newDayModeColor);
            }
            NavigationView navigationView = findViewById(R.id.nav_view);
            if (setMode) {
                navigationView.setBackgroundColor(Color.GRAY);
            } else {
                navigationView.setBackgroundColor(newDayModeColorMenu);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Runs after onCreate and after returning from SettingsActivity or the editor, so settings are
     * reread from default preferences each time and the current topic is reloaded with them;
     * readFontSettings must precede initWebView, which applies fontSize.
     */
    @Override
    public void onResume() {
        super.onResume();
        initLicense();
        readFontSettings();
        readNames();
        initWebView();
        favMenuControl();
        try {
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setCheckedItem(idTopic);
            onNavigationItemSelected(null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Checkable options items do not toggle themselves, so each flag is computed as the negation
     * of the current check mark and then written back to the item. Flags changed here reach
     * storage only in onStop or onSaveInstanceState.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.onlyOrthodox) {
            isOnlyOrthodox = !item.isChecked();
            item.setChecked(isOnlyOrthodox);
            setOnlyOrthodoxMode(isOnlyOrthodox);
            // Reapplied so the items shared with the orthodox filter get the add-on setting back
            // on top.
            setHideAddonsMode(isHideAddons);
            return true;
        }

        if (id == R.id.hideaddons) {
            isHideAddons = !item.isChecked();
            item.setChecked(isHideAddons);
            setHideAddonsMode(isHideAddons);
            return true;
        }

        if (id == R.id.exit) {
            finish();
            return true;
        }
        // startActivity returns at once, so the two calls after it still see the old settings; the
        // new ones are applied by onResume when this activity comes back.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            initWebView();
            readNames();
            return true;
        }
        if (id == R.id.screenOrientationLock) {
            isScreenOrientationLock = !item.isChecked();
            item.setChecked(isScreenOrientationLock);
            initScreenOrientationLock(isScreenOrientationLock);
            return true;
        }
        if (id == R.id.nightmode) {
            isNightMode = !item.isChecked();
            item.setChecked(isNightMode);
            setColorMode(isNightMode);
            return true;
        }

        if (id == R.id.about) {
            Toast.makeText(this, R.string.О_программе, Toast.LENGTH_LONG).show();
            return true;
        }

        if (id == R.id.add_fav1) {
            AddFavorites(favFileName1, getString(R.string.favorites1));
            return true;
        }
        if (id == R.id.erase_fav1) {
            EraseFavorites(favFileName1, getString(R.string.favorites1));
            return true;
        }
        if (id == R.id.add_fav2) {
            AddFavorites(favFileName2, getString(R.string.favorites2));
            return true;
        }
        if (id == R.id.erase_fav2) {
            EraseFavorites(favFileName2, getString(R.string.favorites2));
            return true;
        }

        // Margins change the layout, so the current topic is reloaded afterwards.
        if (id == R.id.webview_margins) {
            isWebViewMargins = !item.isChecked();
            item.setChecked(isWebViewMargins);
            initWebView();
            try {
                NavigationView navigationView = findViewById(R.id.nav_view);
                navigationView.setCheckedItem(idTopic);
                onNavigationItemSelected(null);
            } catch (Exception ignored) {
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * A null item means redraw idTopic without touching it. A real item changes idTopic only when
     * checkable, resetting scrollTopic when the topic differs, so non-checkable items leave the
     * current topic recorded.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        int id;
        if (item == null) {
            id = idTopic;
        } else {
            id = item.getItemId();
            if (item != null && item.isCheckable()) {
                if (idTopic != id) scrollTopic = 0;
                idTopic = id;
            }
        }

        if (id == idTopicStart) {
            // Pages with name placeholders go through showPrayerWithNameChange, which serves a
            // rewritten copy from the cache instead of the raw asset.
            showPrayerWithNameChange(resourceDirStart);
        } else if (id == R.id.pr02) {
            showPrayerWithNameChange("MAIN/Молитвы/Течение дня/Молитвы в течение дня.htm");
        } else if (id == R.id.pr03) {
            webView.loadUrl(resourceDir + "MAIN/Молитвы/Утро Вечер/Молитвы вечерние.htm");
        } else if (id == R.id.pr04) {
            webView.loadUrl(resourceDir + "MAIN/Молитвы/Разные случаи/Разные_случаи.htm");
        } else if (id == R.id.pr05) {
            // Index pages always open at the top, so any saved scroll fraction is dropped.
            webView.loadUrl(resourceDir + "MAIN/Молитвы/Другие молитвы/index.html");
            scrollTopic = 0;
        } else if (id == R.id.pr06) {
            webView.loadUrl(resourceDir + "MAIN/Причастие/index.html");
            scrollTopic = 0;
        } else if (id == R.id.pr07) {
            webView.loadUrl(resourceDir + "CATH/index");
            scrollTopic = 0;
        } else if (id == R.id.pr08) {
            webView.loadUrl(resourceDir + "ADD/rosary.htm");
            
        } else if (id == R.id.laws_10l) {
            webView.loadUrl(resourceDir + "LAWS/L10L/index.htm");
        } else if (id == R.id.laws_7e) {
            webView.loadUrl(resourceDir + "LAWS/L7E/index.htm");
        } else if (id == R.id.pictures) {
            webView.loadUrl(resourceDir + "PICT/index.htm");
        } else if (id == R.id.notes) {
            webView.loadUrl(resourceDir + "ADD/notes.htm");
        } else if (id == R.id.IH) {
            webView.loadUrl(resourceDir + "ADD/IH.htm");
        } else if (id == R.id.ev) {
            webView.loadUrl(resourceDir + "ADD/Evangelic.htm");
        } else if (id == R.id.gospel) {
            webView.loadUrl(resourceDir + "ADD/Gospel_of_God.htm");
        } else if (id == R.id.wlife) {
            webView.loadUrl(resourceDir + "ADD/wlife.htm");
        } else if (id == R.id.mol_pr) {
            webView.loadUrl(resourceDir + "ADD/O_molitvennyh_pravilah.htm");
        } else if (id == R.id.liturg) {
            webView.loadUrl(resourceDir + "ADD/Литургия.htm");
        } else if (id == R.id.eleos) {
            webView.loadUrl(resourceDir + "MAIN/Службы/Последование Таинства Елеосвящения.htm");

        } else if (id == R.id.pask) {
            webView.loadUrl(resourceDir + "ADD/Pashaliya_s_2018_po_2050.htm");
        } else if (id == R.id.rasn_st) {
            webView.loadUrl(resourceDir + "MAIN/Разные статьи/Статьи.htm");
        } else if (id == R.id.psalm) {
            webView.loadUrl(resourceDir + "ADD/Псалтирь.htm");
        } else if (id == R.id.v_pom_k) {
            webView.loadUrl(resourceDir + "ADD/V_pom_k.htm");
        } else if (id == R.id.catechesis) {
            webView.loadUrl(resourceDir + "ADD/catechesis.htm");
        } else if (id == R.id.pr07l) {
            webView.loadUrl(resourceDir + "ADD/lutheran_prayers.htm");
        } else if (id == R.id.akaf_1) {
            webView.loadUrl(resourceDir + "MAIN/Акафисты/Акафист Сладчайшему Господу Нашему Иисусу Христу.htm");
        } else if (id == R.id.akaf_1p) {
            webView.loadUrl(resourceDir + "MAIN/Акафисты/Акафист Господу Иисусу Христу.htm");
        } else if (id == R.id.akaf_2) {
            webView.loadUrl(resourceDir + "MAIN/Акафисты/Акафист преблагословенной Владычице нашей Богородице.htm");
        } else if (id == R.id.akaf1) {
            webView.loadUrl(resourceDir + "MAIN/Акафисты/Акафист благодарственный.htm");
        } else if (id == R.id.akaf2) {
            webView.loadUrl(resourceDir + "MAIN/Акафисты/Акафист Страданиям Спасителя.htm");
        } else if (id == R.id.akaf3) {
            webView.loadUrl(resourceDir + "MAIN/Акафисты/Акафист Святителю Луке Войно.htm");
        } else if (id == R.id.akaf4) {
            showPrayerWithNameChange("MAIN/Акафисты/Акафист святым равноапостольным Мефодию и Кириллу.htm");
        } else if (id == R.id.akaf5) {
            showPrayerWithNameChange("MAIN/Акафисты/Акафист всем святым.htm");
        } else if (id == R.id.akaf7) {
            webView.loadUrl(resourceDir + "MAIN/Акафисты/Акафист Преподобному Сергию.htm");
        } else if (id == R.id.akaf8) {
            webView.loadUrl(resourceDir + "MAIN/Акафисты/Акафист за единоумершего.htm");
        } else if (id == R.id.pr09) {
            webView.loadUrl(resourceDir + "MAIN/Андрея Критского/Великий канон Андрея Критского.htm");
        } else if (id == R.id.news) {
            webView.loadUrl(resourceDir + "ADD/news.htm");
        } else if (id == R.id.cn1) {
            webView.loadUrl(resourceDir + "MAIN/Каноны/Канон Покаянный ко Господу Нашему Иисусу Христу.htm");
        } else if (id == R.id.cn2) {
            webView.loadUrl(resourceDir + "MAIN/Каноны/Канон Молебный к Пресвятой Богородице.htm");
        } else if (id == R.id.cn3) {
            webView.loadUrl(resourceDir + "MAIN/Каноны/Канон Ангелу Хранителю.htm");
        } else if (id == R.id.cn4) {
            webView.loadUrl(resourceDir + "MAIN/Каноны/Канон за Болящего.htm");
        } else if (id == R.id.cn5) {
            webView.loadUrl(resourceDir + "MAIN/Каноны/Канон о всяком прошении.htm");
        } else if (id == R.id.cn7) {
            webView.loadUrl(resourceDir + "MAIN/Каноны/Канон блаженной Ксении Петербургской.htm");
        } else if (id == R.id.cn8) {
            webView.loadUrl(resourceDir + "MAIN/Каноны/Канон Святителю Спиридону.htm");
        } else if (id == R.id.cn9) {
            webView.loadUrl(resourceDir + "MAIN/Каноны/Канон Святителю и Чудотворцу Николаю.htm");
        } else if (id == R.id.cn2021) {
            webView.loadUrl(resourceDir + "MAIN/Каноны/Три Канона.htm ");
        } else if (id == R.id.favorites1) {
            // Favorites are rendered from the text files, not from assets.
            LoadFavorites(favFileName1, getString(R.string.favorites1));
        } else if (id == R.id.favorites2) {
            LoadFavorites(favFileName2, getString(R.string.favorites2));
        } else if (id == R.id.isr) {
            webView.loadUrl(resourceDir + "ISR/index.html");
            scrollTopic = 0;
        } else if (id == R.id.obetovanya) {
            webView.loadUrl(resourceDir + "ADD/Bibleyskie_obetovanya.htm");
        } else if (id == R.id.before_after_reading) {
            showPrayerWithNameChange("ADD/Молитвы перед и после чтения Священного Писания.htm");
        } else if (id == R.id.easter_services) {
            webView.loadUrl(resourceDir + "ADD/easter_services.htm");
        } else if (id == R.id.pravila_prich) {
            webView.loadUrl(resourceDir + "ADD/Канонические правила Православной Церкви о причастии.htm");
        } else if (id == R.id.eastern) {
            webView.loadUrl(resourceDir + "ADD/GOD_IS_GREAT.htm");
        } else if (id == R.id.chasoslov) {
            webView.loadUrl(resourceDir + "ADD/chasoslov.htm");
        } else if (id == R.id.nav_view1) {
            // External destinations open through a chooser rather than inside the WebView.
            openLinkExternally(getString(R.string.elitsy));
        } else if (id == R.id.nav_view2) {
            openLinkExternally(getString(R.string.azbyka));
        } else if (id == R.id.z10) {
            openLinkExternally(getString(R.string.z10_1));
        } else if (id == R.id.nav_view3) {
            openLinkExternally(getString(R.string.pravoslavie));
        } else if (id == R.id.konkordienbuch) {
            openLinkExternally(getString(R.string.konkordienbuch1));
        } else if (id == R.id.nav_view4) {
            openLinkExternally(getString(R.string.mybible2));
        } else if (id == R.id.nav_view5) {
            openLinkExternally(getString(R.string.zakon_bozhij2));
        } else if (id == R.id.nav_view6) {
            openLinkExternally(getString(R.string.poln_mol2));
        } else if (id == R.id.nav_view7) {
            openLinkExternally(getString(R.string.katolic_molitv2));
        } else if (id == R.id.nav_stars) {
            openLinkExternally(getString(R.string.stars2));
        } else if (id == R.id.nav_ogkochetkov) {
            openLinkExternally(getString(R.string.ogkochetkov1));
        } else if (id == R.id.irinaball) {
            openLinkExternally(getString(R.string.irinaball2));
        } else if (id == R.id.dunaev) {
            openLinkExternally(getString(R.string.dunaev2));
        } else if (id == R.id.nav_foma) {
            openLinkExternally(getString(R.string.foma1));
        } else if (id == R.id.molitvoslov_my1_ru) {
            openLinkExternally(getString(R.string.molitvoslov_my1_ru1));
        } else if (id == R.id.talk) {
            openLinkExternally(getString(R.string.talk1));
        } else if (id == R.id.calendarPerpetual) {
            openLinkExternally(getString(R.string.perpetual_Calendar_link));
        } else if (id == R.id.nav_send) {
            sendMail(getString(R.string.email), getString(R.string.subject), getString(R.string.textmail));
        } else if (id == R.id.donate) {
            openLinkExternally(getString(R.string.donate3));
        } else if (id == R.id.goTextEditorfav1) {
            openFavEditor(favFileName1);
        } else if (id == R.id.goTextEditorfav2) {
            openFavEditor(favFileName2);
        } else {
            // Unknown ids, such as a stored id no longer handled above, show the start page
            // without changing idTopic.
            webView.loadUrl(resourceDir + resourceDirStart);
        }

        // The drawer is closed on every call, including the internal ones with a null item.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Wraps the link in a chooser; when nothing can handle it the error toast is shown instead of
     * letting ActivityNotFoundException escape.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private void openLinkExternally(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        try {
            startActivity(Intent.createChooser(intent, this.getString(R.string.view)));
        } catch (ActivityNotFoundException ignore) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * message/rfc822 limits the chooser to apps that accept mail; the address is passed as a
     * one-element array because EXTRA_EMAIL expects a String array.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private void sendMail(String email, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.Посылка_письма)));
        } catch (ActivityNotFoundException ignore) {
            Toast.makeText(this, R.string.Нет_установленного_почтового_клиента, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Coordinates page loading with the display: the WebView is hidden when a load begins and
     * shown again only after the font script's delay, while loadingTextView covers the gap.
     */
    public class MyViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a load error the current URL is requested again unless it is the one that failed,
            // and the view and loading text are reset so the screen is not left blank.
            if (!failingUrl.equals(view.getUrl())) view.loadUrl(view.getUrl());
            view.setVisibility(View.VISIBLE);
            loadingTextView.setVisibility(View.GONE);
        }

        /**
         * Hides the view for the coming load; the loading text appears only when a font script
         * will run and the topic is not one of the three revealed at once in onPageFinished. Three
         * child-prayer links are caught by their asset path and rerouted through
         * showPrayerWithNameChange; returning true cancels the WebView's own navigation, while
         * false lets any other URL load normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.setVisibility(View.GONE);
            if (idTopic != R.id.laws_10l && idTopic != R.id.laws_7e && idTopic != R.id.pictures) {
                if (churchFont || boldFont) {
                    loadingTextView.setVisibility(View.VISIBLE);
                }
            }

            try {
                URI uri = new URI(url);
                String link = uri.getPath();

                if ("/android_asset/HTML/MAIN/Молитвы/Другие молитвы/Молитвы о детях.htm".equals(link)) {
                    showPrayerWithNameChange("MAIN/Молитвы/Другие молитвы/Молитвы о детях.htm");
                    return true;
                }

                if ("/android_asset/HTML/MAIN/Молитвы/Другие молитвы/Молитвы о болящих.htm".equals(link)) {
                    showPrayerWithNameChange("MAIN/Молитвы/Другие молитвы/Молитвы о болящих.htm");
                    return true;
                }

                if ("/android_asset/HTML/MAIN/Молитвы/Другие молитвы/Молитвы об усопших.htm".equals(link)) {
                    showPrayerWithNameChange("MAIN/Молитвы/Другие молитвы/Молитвы об усопших.htm");
                    return true;
                }

            } catch (URISyntaxException e) {
                // An unparsable URL, for example one with a raw space, is logged and left to the
                // WebView.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // JavaScript is re-enabled on every page start so the javascript: URLs issued in
            // onPageFinished can run; the visibility rules repeat those of
            // shouldOverrideUrlLoading because not every load passes through that method.
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);
            view.setVisibility(View.GONE);
            if (idTopic != R.id.laws_10l && idTopic != R.id.laws_7e && idTopic != R.id.pictures) {
                if (churchFont || boldFont) {
                    loadingTextView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Styling is injected through javascript: URLs after the page finishes. Without church or
         * bold font the page is shown at once; otherwise the view stays hidden for a delay chosen
         * by topic: 0 ms for the laws and pictures pages, 1600 ms for four long pages and 800 ms
         * for the rest, after which scroll restoration starts.
         */
        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            if (churchFont) {
                view.loadUrl("javascript:(function(){var newStyle=document.createElement('style'); newStyle.appendChild(document.createTextNode(\"@font-face{font-family:'mp_font'; src:url('file:///android_asset/fonts/MonomakhUnicode.otf')}\")); document.head.appendChild(newStyle); document.body.style.fontFamily = \"mp_font\";})()");
            }
            // One of the two weight scripts always runs, so the body weight is set explicitly in
            // both cases.
            if (boldFont) {
                view.loadUrl("javascript:document.body.style.setProperty(\"font-weight\", \"bold\");");
            } else {
                view.loadUrl("javascript:document.body.style.setProperty(\"font-weight\", \"normal\");");
            }

            if (!churchFont && !boldFont) {
                loadingTextView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                setScrolling();
            } else {
                final int timeout;
                if (idTopic == R.id.laws_10l || idTopic == R.id.laws_7e || idTopic == R.id.pictures) {
                    timeout = 0;
                    // These topics become visible immediately; the 0 ms post then only hides the
                    // loading text and starts scroll restoration.
                    webView.setVisibility(View.VISIBLE);
                } else if (idTopic == R.id.akaf5 || idTopic == R.id.psalm || idTopic == R.id.liturg || idTopic == R.id.pr09) {
                    timeout = 1600;
                } else {
                    timeout = 800;
                }

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingTextView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);

                        setScrolling();

                    }
                }, timeout);
            }
        }
    }

    /**
     * Recursively copies an asset path to dstName. An empty listing is treated as a file and
     * copied; otherwise the directory is created and each child copied beneath it. The result
     * starts from mkdirs, which is false for a directory that already exists, and the caller
     * ignores it. Example: srcName HTML/ADD with the cache path as dstName puts each entry of that
     * asset folder directly inside the cache directory.
     */
    private static boolean copyAssetFolder(Context context, String srcName, String dstName) {
        try {
            boolean result = true;
            String fileList[] = context.getAssets().list(srcName);
            if (fileList == null) return false;

            if (fileList.length == 0) {
                result = copyAssetFile(context, srcName, dstName);
            } else {
                File file = new File(dstName);
                result = file.mkdirs();
                for (String filename : fileList) {
                    result &= copyAssetFolder(context, srcName + File.separator + filename, dstName + File.separator + filename);
                }
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Streams the asset in 1 KB chunks into dstName, replacing any existing file there; an
     * IOException is logged and reported as false.
     */
    private static boolean copyAssetFile(Context context, String srcName, String dstName) {
        try {
            InputStream in = context.getAssets().open(srcName);
            File outFile = new File(dstName);
            OutputStream out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the whole cache directory, not just its contents, since deleteDir deletes the
     * directory itself last; errors are only logged.
     */
    private static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first: children are removed before their directory, and the first child that cannot be
     * deleted stops the walk with false. A plain file skips the listing and is deleted directly.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Applies all display settings to the WebView and can be called repeatedly: it runs from
     * onCreate, onResume, the margins toggle and the settings item. Layout params are replaced
     * only when the left margin differs from the target, so an unchanged margin requests no new
     * layout; text size follows fontSize and backgrounds follow isNightMode.
     */
    private void initWebView() {

        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        if (isWebViewMargins) {
            if (mlp.leftMargin != webViewMargins) {
                mlp.setMargins(webViewMargins, webViewMargins, webViewMargins, webViewMargins);
                webView.setLayoutParams(mlp);
            }
        } else {
            if (mlp.leftMargin != 0) {
                mlp.setMargins(0, 0, 0, 0);
                webView.setLayoutParams(mlp);
            }
        }


        switch (fontSize) {
            case 1:
                webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
                break;
            case 2:
                webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
                break;
            case 3:
                webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
                break;
            case 4:
                webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
                break;
            case 5:
                webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
                break;
            case 6:
                // The sixth step has no matching TextSize constant, so a 250 percent text zoom is
                // set directly.
                webView.getSettings().setTextZoom(250);
                break;
            default:
                webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
                break;
        }
        setColorMode(isNightMode);
    }

    /**
     * fontSize is stored as a string and parsed here, with the string resource as default; a
     * non-numeric value makes Integer.valueOf throw NumberFormatException, which nothing here
     * catches. The booleans keep their current values as defaults.
     */
    private void readFontSettings() {
        fontSize = Integer.valueOf(sp.getString("fontSize", getString(R.string.defFontSize)));
        boldFont = sp.getBoolean("boldFont", boldFont);
        colorTextDayMode = sp.getBoolean("colorTextDayMode", colorTextDayMode);
        colorMenuDayMode = sp.getBoolean("colorMenuDayMode", colorMenuDayMode);
        churchFont = sp.getBoolean("churchFont", churchFont);
    }

    /**
     * Volume keys page the WebView instead of changing volume: down events scroll half a page with
     * pageUp or pageDown, and both down and up events return true so the system never handles
     * them. Other keys go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    webView.pageUp(false);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    webView.pageDown(false);
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }

    }

    /**
     * Placeholder strings found in prayer HTML, loaded from resources by initTagNames.
     */
    String names_za_zdravie_id;
    String names_za_pochiv_id;
    String names_za_bol_id;
    String names_za_det_id;
    String names_za_zh_rodit_id;
    String names_za_um_rodit_id;
    String names_za_zh_rodstv_id;

    /**
     * Names entered in settings that replace the placeholders, filled by readNames.
     */
    String names_za_zdravie;
    String names_za_pochiv;
    String names_za_bol;
    String names_za_det;
    String names_za_zh_rodit;
    String names_za_um_rodit;
    String names_za_zh_rodstv;

    private void initTagNames() {
        names_za_zdravie_id = getString(R.string.за_здравие_id);
        names_za_pochiv_id = getString(R.string.за_почивших_id);
        names_za_bol_id = getString(R.string.за_болящих_id);
        names_za_det_id = getString(R.string.за_детей_id);
        names_za_zh_rodit_id = getString(R.string.за_живых_родителей_id);
        names_za_um_rodit_id = getString(R.string.за_умерших_родителей_id);
        names_za_zh_rodstv_id = getString(R.string.за_живых_родственников_id);
    }

    /**
     * Reads each name list from default preferences; a stored empty string counts as missing, so
     * the default names resource is used both when the key is absent and when it was cleared.
     */
    private void readNames() {
        String defaultNames = getString(R.string.имена);
        names_za_zdravie = sp.getString("names_za_zdravie", defaultNames);
        if (names_za_zdravie.equals("")) names_za_zdravie = defaultNames;
        names_za_pochiv = sp.getString("names_za_pochiv", defaultNames);
        if (names_za_pochiv.equals("")) names_za_pochiv = defaultNames;
        names_za_bol = sp.getString("names_za_bol", defaultNames);
        if (names_za_bol.equals("")) names_za_bol = defaultNames;
        names_za_det = sp.getString("names_za_det", defaultNames);
        if (names_za_det.equals("")) names_za_det = defaultNames;
        names_za_zh_rodit = sp.getString("names_za_zh_rodit", defaultNames);
        if (names_za_zh_rodit.equals("")) names_za_zh_rodit = defaultNames;
        names_za_um_rodit = sp.getString("names_za_um_rodit", defaultNames);
        if (names_za_um_rodit.equals("")) names_za_um_rodit = defaultNames;
        names_za_zh_rodstv = sp.getString("names_za_zh_rodstv", defaultNames);
        if (names_za_zh_rodstv.equals("")) names_za_zh_rodstv = defaultNames;
    }

    /**
     * Reads a whole asset in one read call sized by available() and decodes it with the platform
     * default charset. On IOException it returns a small error page instead, so the caller always
     * gets HTML to show.
     */
    private String readPrayerFromAssetsToString(String file) {
        String textXml = null;
        try {
            InputStream is = getAssets().open(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            // noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();
            textXml = new String(buffer);
        } catch (IOException e) {
            textXml = "<html><body style='background: black;'><p style=" +
                    "'color: red;" +
                    "text-align:  center;" +
                    "margin-top: 10%';><big><big><big><big><big>" +
                    getString(R.string.ошибка_чтения_данных) +
                    "</big></big></big></big></big></p></body></html>";
        }
        return textXml;
    }


    /**
     * The link must contain a slash: its folder becomes the asset directory copied next to the
     * cached page, so relative resources in the page resolve. Example: MAIN/Акафисты/Акафист всем
     * святым.htm copies HTML/MAIN/Акафисты and reads HTML/MAIN/Акафисты/Акафист всем святым.htm,
     * then each placeholder is replaced with its names. Placeholders and names are reloaded first,
     * so edits in settings apply on the next display.
     */
    private void showPrayerWithNameChange(String link) {
        initTagNames();
        readNames();
        showCachedPrayer(String.format("%s%s", "HTML/", link.substring(0, link.lastIndexOf("/"))),
                readPrayerFromAssetsToString(String.format("HTML/%s", link))
                        .replace(names_za_zdravie_id, names_za_zdravie)
                        .replace(names_za_pochiv_id, names_za_pochiv)
                        .replace(names_za_bol_id, names_za_bol)
                        .replace(names_za_det_id, names_za_det)
                        .replace(names_za_zh_rodit_id, names_za_zh_rodit)
                        .replace(names_za_um_rodit_id, names_za_um_rodit)
                        .replace(names_za_zh_rodstv_id, names_za_zh_rodstv)
        );
    }

    /**
     * Order matters: the cache is emptied first so files from an earlier folder do not linger,
     * then the rewritten page is written under the temp file name, the asset folder is copied
     * beside it, and only then is the file URL loaded. An IOException is logged and nothing is
     * loaded.
     */
    private void showCachedPrayer(String dir, String fileTextContent) {
        try {
            deleteCache(this);
            File tempFile = new File(this.getCacheDir(), getString(R.string.myprayer_tmp_file));
            BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile));
            bw.write(fileTextContent);
            bw.close();
            copyAssetFolder(this, dir, getCacheDir().getAbsolutePath());
            webView.loadUrl("file:///" + tempFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selection lookup has to wait for a JavaScript callback, so it runs in SelFavAsyncTask rather
     * than here.
     */
    private void AddFavorites(final String favFileName, final String favName) {
        new SelFavAsyncTask(this, favFileName, favName).execute();
    }

    /**
     * A missing file is created empty first; if that fails an empty page and a toast are shown. An
     * empty file only adds a toast and still loads a blank page. Lines are joined with br tags and
     * passed as HTML without escaping, so markup characters in the file are interpreted by the
     * WebView.
     */
    @SuppressLint("SetTextI18n")
    private void LoadFavorites(final String favFileName, final String favName) {
        File folder = getExternalPath(favPathName);
        File fileFav = new File(folder, favFileName);

        if (!fileFav.exists()) {
            try {
                fileFav.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                webView.loadDataWithBaseURL("", "", "text/html", "UTF-8", "");
                Toast.makeText(getBaseContext(), "Нет доступа к " + favName, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        try {
            if (fileFav.length() == 0) {
                Toast.makeText(getBaseContext(), favName + " пусто!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), "Нет доступа к чтению " + favName + "!", Toast.LENGTH_SHORT).show();
        }

        try {
            FileInputStream fis = new FileInputStream(fileFav);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "<br>");
            }
            reader.close();
            fis.close();
            webView.loadDataWithBaseURL("", String.valueOf(buffer), "text/html", "UTF-8", "");
        } catch (Exception e) {
            webView.loadDataWithBaseURL("", "", "text/html", "UTF-8", "");
            Toast.makeText(getBaseContext(), "Нет доступа к " + favName + "!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Evaluates the script on the UI thread through post, as WebView calls require; the extra
     * thread only performs the post, and the script's result is ignored.
     */
    private void clearSelectionWebView() {
        Thread t = new Thread(() -> webView.post(() -> webView.evaluateJavascript(
                "(function(){return window.getSelection().empty()})()",
                value -> {
                }
        )));
        t.start();
    }

    /**
     * Collects the text to save: doInBackground waits for the WebView selection, and onPostExecute
     * falls back to the clipboard, asks for confirmation and appends the text to the favorites
     * file.
     */
    private class SelFavAsyncTask extends AsyncTask<String, Void, String> {
        private final Activity activity;
        private final String favFileName;
        private final String favName;

        public SelFavAsyncTask(@NonNull Activity activity, @NonNull String favFileName, @NonNull String favName) {
            this.activity = activity;
            this.favFileName = favFileName;
            this.favName = favName;
        }

        /**
         * Written by the JavaScript callback on the UI thread and polled by the background thread;
         * volatile makes the write visible to the poll. Null means no answer yet.
         */
        private volatile String selText;

        @Override
        protected String doInBackground(String... strings) {
            // The script runs on the UI thread through post while this thread polls selText every
            // 10 ms; there is no timeout, so the wait lasts until the callback sets a value, the
            // empty string included.
            try {
                Thread t = new Thread(() -> webView.post(() -> webView.evaluateJavascript(
                        "(function(){return window.getSelection().toString()})()",
                        value -> {
                            try {
                                // the result arrives as a quoted JSON string
                                String unescaped = StringEscapeUtils.unescapeJava(value);
                                // Example: a two-line selection a, b arrives with its newline
                                // written as backslash-n inside the quotes; unescapeJava turns
                                // that into a real newline and substring drops the first and last
                                // character, leaving a, newline, b.
                                selText = unescaped.substring(1, unescaped.length() - 1);
                            } catch (Exception e) {
                                // "" ends the wait below as no selection
                                selText = "";
                            }
                        }
                )));
                t.start();

                while (true) {
                    if (selText != null) {
                        break;
                    }
                    SystemClock.sleep(10);
                }
                return selText;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                ClipboardManager ClipboardMang = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                String[] pasteArray = {result};
                // Only without a selection is the first clipboard item read, as the fallback text.
                // When the clipboard holds nothing, getPrimaryClip returns null and the outer catch
                // shows the "no data" toast.
                if (result == null || result.length() == 0) {
                    ClipData.Item clipBoardItem = ClipboardMang.getPrimaryClip().getItemAt(0);
                    pasteArray[0] = clipBoardItem.coerceToText(activity).toString();
                }

                android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(activity);
                // resText keeps the full text to save; only the dialog preview is shortened.
                // Example: a 500-character selection has its newlines turned into ". " and is then
                // shown as its first 180 characters followed by " ...".
                String resText = pasteArray[0];
                if (pasteArray[0].length() > 180) {
                    pasteArray[0] = pasteArray[0].replace("\n", ". ");
                    pasteArray[0] = pasteArray[0].substring(0, 180) + " ...";
                }
                mBuilder.setIcon(R.drawable.ic_baseline_playlist_add_check_24);
                mBuilder.setTitle("Добавить это в " + favName + ":");
                mBuilder.setMessage(pasteArray[0]);

                // On confirmation, empty lines are dropped and a separator block is added, so a,
                // blank line, b is saved as a, b, an empty line, the separator and two newlines.
                // The file is read completely and rewritten as old content followed by the new
                // block rather than opened in append mode, with each old line ending in a newline;
                // a missing folder or file is created first.
                mBuilder.setPositiveButton("Да ❤", (dialog, which) -> {
                    try {
                        BufferedReader bufReader = new BufferedReader(new StringReader(resText));
                        StringBuffer bufRead = new StringBuffer();
                        String line;

                        while ((line = bufReader.readLine()) != null) {
                            if (line.equals("")) continue;
                            bufRead.append(line + "\n");
                        }

                        bufRead.append("\n")
                                .append("♥⎯ ♥⎯ ♥⎯ ♥⎯ ♥⎯ ♥⎯ ♥⎯ ♥⎯ ♥")
                                .append("\n")
                                .append("\n");

                        File folder = getExternalPath(favPathName);
                        File fileFav = new File(folder, favFileName);
                        if (!fileFav.exists()) {
                            folder.mkdirs();
                            fileFav.createNewFile();
                        }
                        FileInputStream fis = new FileInputStream(fileFav);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                        StringBuffer buffer = new StringBuffer();
                        String line2;
                        while ((line2 = reader.readLine()) != null) {
                            buffer.append(line2 + "\n");
                        }
                        reader.close();
                        fis.close();

                        FileOutputStream fostr = new FileOutputStream(fileFav);
                        OutputStreamWriter oswr = new OutputStreamWriter(fostr);
                        oswr.append(buffer);
                        oswr.append(bufRead);
                        fostr.flush();
                        oswr.close();
                        fostr.close();
                        Toast.makeText(getBaseContext(), "Добавлние в " + favName + " успешно", Toast.LENGTH_SHORT).show();
                        clearSelectionWebView();
                        // If the open favorites topic shows this same file, it is reloaded so the
                        // new entry appears.
                        if ((idTopic == R.id.favorites1 && favFileName.equals(favFileName1)) || (idTopic == R.id.favorites2 && favFileName.equals(favFileName2))) {
                            try {
                                NavigationView navigationView = findViewById(R.id.nav_view);
                                navigationView.setCheckedItem(idTopic);
                                onNavigationItemSelected(null);
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getBaseContext(), "Ошибка при добавлении в " + favName, Toast.LENGTH_SHORT).show();
                        clearSelectionWebView();
                    }
                });
                // Declining only clears the page selection.
                mBuilder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearSelectionWebView();
                    }
                });
                android.app.AlertDialog alertDialog = mBuilder.create();
                alertDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Нет данных для добавления в " + favName, Toast.LENGTH_SHORT).show();
                clearSelectionWebView();
            }
        }
    }

    /**
     * Asks before deleting the favorites file. A failed delete, including when the file does not
     * exist, shows a failure toast; a successful one reloads the favorites view if it is showing
     * this file, where LoadFavorites recreates it empty.
     */
    private void EraseFavorites(final String favFileName, final String favName) {
        android.app.AlertDialog.Builder builder2 = new android.app.AlertDialog.Builder(this);
        builder2.setMessage("Удалить " + favName + " ?");
        builder2.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    File folder = getExternalPath(favPathName);
                    File Toremove = new File(folder, favFileName);
                    if (Toremove.delete()) {
                        Toast.makeText(getBaseContext(), favName + " удалено! ", Toast.LENGTH_SHORT).show();
                        if ((idTopic == R.id.favorites1 && favFileName.equals(favFileName1)) || (idTopic == R.id.favorites2 && favFileName.equals(favFileName2))) {
                            try {
                                NavigationView navigationView = findViewById(R.id.nav_view);
                                navigationView.setCheckedItem(idTopic);
                                onNavigationItemSelected(null);
                            } catch (Exception ignored) {
                            }
                        }
                    } else Toast.makeText(getBaseContext(), "Удаление невозможно", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), "Ошибка при очистке", Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder2.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        android.app.AlertDialog alertDialog2 = builder2.create();
        alertDialog2.show();
    }

    /**
     * Creates the favorites folder if missing; a failed mkdirs shows a long toast, and exceptions
     * are ignored.
     */
    private void createFavDir() {
        try {
            File folder = getExternalPath(favPathName);
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    Toast.makeText(getBaseContext(), "Не могу создать папку в устройстве для Избранного!", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Shows the add and erase favorites actions only when add-ons are visible. Before
     * onCreateOptionsMenu has run mOptionsMenu is null and the resulting exception is swallowed,
     * which is why onCreateOptionsMenu calls this again.
     */
    private void favMenuControl() {
        boolean vis = !isHideAddons;
        try {
            mOptionsMenu.findItem(R.id.add_fav1).setVisible(vis);
            mOptionsMenu.findItem(R.id.erase_fav1).setVisible(vis);
            mOptionsMenu.findItem(R.id.add_fav2).setVisible(vis);
            mOptionsMenu.findItem(R.id.erase_fav2).setVisible(vis);
        } catch (Exception ignored) {
        }
    }

    /**
     * Ensures the file exists, then hands it to TextEditorActivity as a Serializable File extra
     * under the key favPathName, together with the night mode flag. A failure in either step ends
     * with a toast instead of opening the editor.
     */
    private void openFavEditor(String favFileName) {
        try {
            File folder = getExternalPath(favPathName);
            File fileEdit = new File(folder, favFileName);
            try {
                if (!fileEdit.exists()) fileEdit.createNewFile();
            } catch (Exception e) {
                Toast.makeText(getBaseContext(), "Нет доступа к файлу " + favFileName + "!", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent a = new Intent(this, TextEditorActivity.class);
            a.putExtra("favPathName", fileEdit);
            a.putExtra("isNightMode", isNightMode);
            startActivity(a);
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), "Нет доступа к файлу " + favFileName + "!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restores a saved scroll fraction once. After 600 ms it checks load progress, reposting
     * itself to the UI queue until progress reaches 100, then scrolls 10 ms later and resets
     * scrollTopic so later page loads start at the top. A zero fraction skips all of this.
     */
    private void setScrolling() {

        try {
            if (scrollTopic > 0) {
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView.getProgress() >= 100) {
                            webView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webView.scrollTo(0, (int) getScrollingFromPercentage());
                                    scrollTopic = 0;
                                }
                            }, 10);

                        } else {
                            webView.post(this);
                        }
                    }
                }, 600);

            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Converts the pixel scroll into a fraction of content height, measured from the view's top.
     * Example: scrollY 1200, top 0 and content height 4000 give 0.3. A content height of 0 makes
     * the float division yield NaN or infinity instead of throwing; NaN fails the
     * greater-than-zero test in setScrolling.
     */
    private float getScrollWebView() {
        float scroller = webView.getScrollY() - webView.getTop();
        return scroller / webView.getContentHeight();
    }

    /**
     * Inverse of getScrollWebView: top plus fraction times the current content height, so 0.3 of
     * 4000 with top 0 gives 1200 again as long as the height has not changed.
     */
    private float getScrollingFromPercentage() {
        return webView.getTop() + scrollTopic * webView.getContentHeight();
    }

    /**
     * Resolves a path under the app-specific external files directory. If getExternalFilesDir
     * returns null, the File constructor uses the child alone as the path, so the folder resolves
     * from the filesystem root.
     */
    private File getExternalPath(final String externPath) {
        return new File(getExternalFilesDir(null), externPath);
    }

}
