/*
 * Robolectric tests that drive MainActivity's menus to add text to the first favorites file, show
 * it and erase it, and that edit the same file in TextEditorActivity. Each test checks the file on
 * external storage, the dialogs and the toasts. Addons must be switched on first, because the
 * favorites items stay hidden until then. An add runs in two steps: add answers the WebView's
 * selection query and waits, then confirm presses the dialog's positive button to write. The
 * editor helpers build TextEditorActivity from the intent MainActivity started.
 */
package kz.brinevo.myprayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * The separator written after each added entry; the tests compare whole file contents, so it
     * is part of every expected value after an add.
     */
    private static final String HEARTS = "\n♥⎯ ♥⎯ ♥⎯ ♥⎯ ♥⎯ ♥⎯ ♥⎯ ♥⎯ ♥\n\n";

    private static File favorites(Context context) {
        // Opening the editor creates this file, as editorExitWithoutEditsJustFinishes checks, so
        // tests that need it absent never open the editor.
        return new File(new File(context.getExternalFilesDir(null), "myprayers"), "ОСНОВНОЕ.txt");
    }

    private static String read(File file) throws IOException {
        // UTF-8 both ways, since the entries and the file name are Cyrillic.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static MainActivity startWithAddons() {
        MainActivity activity = MainActivityTest.start();
        // Selected exactly once: per MenusTest, add_fav1 and the favorites drawer items are hidden
        // at start, and a second select would hide them again.
        MenusTest.select(activity, R.id.hideaddons);
        return activity;
    }

    /** Runs "add to favorites 1" with the page selection the WebView answers, until it shows a dialog or a toast. */
    private static void add(MainActivity activity, String selectionJson) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.webView);
        // The toast count and dialog are taken before the add, so the second wait can tell a new
        // result from an older one.
        int toasts = ShadowToast.shownToastCount();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        MenusTest.select(activity, R.id.add_fav1);
        // The script is evaluated through posted work, so this polls up to 500 times 10 ms, about
        // 5 seconds, idling the main looper each time; if no callback arrives, selection stays
        // null and onReceiveValue throws.
        for (int i = 0; i < 500 && shadowOf(webView).getLastEvaluatedJavascriptCallback() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ValueCallback<String> selection = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("getSelection().toString()"));
        // The value is JSON as evaluateJavascript delivers it, so "\"\"" means an empty selection.
        selection.onReceiveValue(selectionJson);
        // The same 5 second bound; this wait asserts nothing itself, so a timeout shows up as a
        // failing assertion in the caller.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == dialog
                && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the favorites 1 editor from the drawer as MainActivity starts it. */
    private static TextEditorActivity openEditor(MainActivity activity) {
        MenusTest.open(activity, R.id.goTextEditorfav1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric does not launch the started activity, so the test builds it from that
        // intent; setup runs create, start and resume.
        return Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
    }

    /** Exit, then "Да, потом выйти" in the dialog that asks to save. */
    private static void exitSaving(TextEditorActivity editor) {
        editor.findViewById(R.id.buttonExit).performClick();
        // The editor's dialog is the androidx one, read through ShadowDialog, unlike
        // MainActivity's dialogs, which are read through ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, such as the save and finish.
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addsClipboardTextWhenNothingIsSelected() throws Exception {
        MainActivity activity = startWithAddons();
        // With an empty selection the add falls back to the clipboard text.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Отче наш"));
        write(favorites(activity), "Прежнее\n");

        add(activity, "\"\"");
        assertEquals("Отче наш", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // The new text goes after the existing content, then a newline and HEARTS: "Прежнее\n" +
        // "Отче наш" + "\n" + HEARTS.
        assertEquals("Прежнее\nОтче наш\n" + HEARTS, read(favorites(activity)));
        assertEquals("Добавлние в ОСНОВНОЕ успешно", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addsSelectionWithoutBlankLinesAndCutsLongPreview() throws Exception {
        MainActivity activity = startWithAddons();
        // Each repeat is 18 characters, so line is exactly 180 characters long.
        String line = "Господи, помилуй. ".repeat(10);

        add(activity, "\"" + line + "\\n\\n" + line + "\"");
        String preview = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The two newlines show as ". . " in the preview, which is then cut at 180 characters plus
        // " ...". Since line alone is 180 characters, the cut leaves just line + " ...".
        assertEquals((line + ". . " + line).substring(0, 180) + " ...", preview);
        confirm();
        // The blank line is dropped in the file, and each kept line ends with "\n".
        assertEquals(line + "\n" + line + "\n" + HEARTS, read(favorites(activity)));
    }

    @Test
    public void nothingToAddGivesNoDataToast() throws Exception {
        MainActivity activity = startWithAddons();
        add(activity, "\"\"");
        // No clipboard text and no selection gives a toast and no dialog, and no file is created.
        assertEquals("Нет данных для добавления в ОСНОВНОЕ", ShadowToast.getTextOfLatestToast());
        assertFalse(favorites(activity).exists());
    }

    @Test
    public void showAndEraseFavorites() throws IOException {
        MainActivity activity = startWithAddons();
        WebView webView = activity.findViewById(R.id.webView);

        write(favorites(activity), "Отче наш\nБогородице\n");
        MenusTest.open(activity, R.id.favorites1);
        // The file is shown through loadDataWithBaseURL with each "\n" turned into "<br>".
        assertEquals("Отче наш<br>Богородице<br>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

        MenusTest.open(activity, R.id.pr03);
        // Erasing is done from the options menu while another topic (pr03) is shown; it deletes
        // the file after the confirmation.
        MenusTest.select(activity, R.id.erase_fav1);
        assertEquals("Удалить ОСНОВНОЕ ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertFalse(favorites(activity).exists());
        assertEquals("ОСНОВНОЕ удалено! ", ShadowToast.getTextOfLatestToast());

        MenusTest.open(activity, R.id.favorites1);
        // With the file gone, the favorites item gives a toast instead of a page.
        assertEquals("ОСНОВНОЕ пусто!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editorLoadsSavesAndAsksOnExit() throws IOException {
        MainActivity activity = startWithAddons();
        write(favorites(activity), "Отче наш");
        TextEditorActivity editor = openEditor(activity);
        assertEquals("Редактор избранного « ОСНОВНОЕ »", ((TextView) editor.findViewById(R.id.editorTitle)).getText().toString());
        EditText text = editor.findViewById(R.id.editText);
        // The stored text has no final newline, yet the editor shows one, so loading ends each
        // line with "\n".
        assertEquals("Отче наш\n", text.getText().toString());
        // The day colour, since night mode is off after start.
        assertEquals(editor.getColor(R.color.colorDayBackground),
                ((ColorDrawable) editor.findViewById(R.id.textEditorLayout).getBackground()).getColor());

        text.setText("Богородице");
        editor.findViewById(R.id.buttonSave).performClick();
        // Save writes the field as it is, with no newline added.
        assertEquals("Богородице", read(favorites(activity)));

        text.setText("Верую");
        // An unsaved edit makes exit ask first, and the positive answer saves and then finishes.
        exitSaving(editor);
        assertEquals("Верую", read(favorites(activity)));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void editorKeepsEditsWhenSaveFails() {
        MainActivity activity = startWithAddons();
        TextEditorActivity editor = openEditor(activity);
        // a folder in the file's place makes every write fail
        assertTrue(favorites(activity).delete() && favorites(activity).mkdir());

        EditText text = editor.findViewById(R.id.editText);
        text.setText("Верую");
        editor.findViewById(R.id.buttonSave).performClick();
        exitSaving(editor);
        // When saving at exit fails, the editor stays open with a toast and keeps the edit, so
        // nothing typed is lost.
        assertFalse(editor.isFinishing());
        assertEquals("Не сохранено!", ShadowToast.getTextOfLatestToast());
        assertEquals("Верую", text.getText().toString());
    }

    @Test
    public void editorExitWithoutEditsJustFinishes() {
        MainActivity activity = startWithAddons();
        TextEditorActivity editor = openEditor(activity);
        assertTrue(favorites(activity).exists());
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.buttonExit).performClick();
        assertTrue(editor.isFinishing());
        // Without edits exit finishes at once, so the latest dialog is still the same object as
        // before.
        assertTrue(before == ShadowDialog.getLatestDialog());
    }
}
