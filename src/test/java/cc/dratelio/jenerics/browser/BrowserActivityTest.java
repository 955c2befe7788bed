/*
 * Drives the browser screen through Robolectric: loading the address field and going back, saving
 * the drug form into MyDatabase and linking generics, editing a row opened from the main screen's
 * list, growing substance rows, and the settings and finish items of the toolbar. Most tests reach
 * the screen the way a user does, from the main screen's action_browser item, and open reuses the
 * intent that click recorded. Toolbar items are pressed through the menu and followed by
 * runBackground, so database writes and toasts can be asserted right after. The substance rows are
 * read by their position inside layoutAddJeneric.
 */
package cc.dratelio.jenerics.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import cc.dratelio.jenerics.AppTest;
import cc.dratelio.jenerics.MyDatabase;
import cc.dratelio.jenerics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest extends AppTest {

    /**
     * Wraps the built activity with hosted and runs background work queued during setup before the
     * caller looks at it.
     */
    private MainActivity open(Intent intent) {
        MainActivity browser = hosted(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        runBackground();
        return browser;
    }

    /** Opens the browser screen as the main screen's menu item action_browser does. */
    private MainActivity startBrowser() {
        cc.dratelio.jenerics.MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_browser);
        // Using the recorded intent keeps whatever extras the main screen put into it.
        return open(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The shadow records loaded URLs, history entries and goBack calls instead of rendering pages.
     */
    private static ShadowWebView web(MainActivity browser) {
        return shadowOf((WebView) browser.findViewById(R.id.webview));
    }

    /**
     * performIdentifierAction runs the same handler as tapping the item; the following
     * runBackground lets work started by the item finish.
     */
    private void toolbar(MainActivity browser, int item) {
        ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        runBackground();
    }

    private static EditText field(MainActivity browser, int id) {
        return (EditText) browser.findViewById(id);
    }

    /** The substance rows of the form: each a field and its "=>" button. */
    private static List<LinearLayout> rows(MainActivity browser) {
        LinearLayout layout = (LinearLayout) browser.findViewById(R.id.layoutAddJeneric);
        List<LinearLayout> rows = new ArrayList<LinearLayout>();
        // Children are taken in layout order, so index i is the i-th substance row.
        for (int i = 0; i < layout.getChildCount(); i++) {
            rows.add((LinearLayout) layout.getChildAt(i));
        }
        return rows;
    }

    /**
     * Relies on the field being child 0 of a row and, in rowButton, on the button being child 1.
     */
    private static EditText rowText(LinearLayout row) {
        return (EditText) row.getChildAt(0);
    }

    private static Button rowButton(LinearLayout row) {
        return (Button) row.getChildAt(1);
    }

    @Test
    public void addressFieldLoadsWhatGetRealUrlMakesAndBackWalksHistory() {
        MainActivity browser = startBrowser();
        EditText address = field(browser, R.id.edittext);

        address.setText("ибупрофен детский");
        // A search action on text that is not an address loads a Google search with hl=ru, with
        // the words URL-encoded and the space turned into +.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://google.com/search?output=toolbar&hl=ru&q=%D0%B8%D0%B1%D1%83%D0%BF%D1%80%D0%BE%D1%84%D0%B5%D0%BD+%D0%B4%D0%B5%D1%82%D1%81%D0%BA%D0%B8%D0%B9",
                web(browser).getLastLoadedUrl());
        address.setText("Example.org");
        browser.findViewById(R.id.imageButton).performClick();
        assertEquals("http://example.org", web(browser).getLastLoadedUrl());
        address.setText("https://example.org/drugs");
        browser.findViewById(R.id.imageButton).performClick();
        assertEquals("https://example.org/drugs", web(browser).getLastLoadedUrl());

        ProgressBar progress = (ProgressBar) browser.findViewById(R.id.progressBar);
        // The chrome client is called directly with a null view. At 40 the bar is shown with
        // progress 40; at 100 it is hidden with GONE.
        web(browser).getWebChromeClient().onProgressChanged(null, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        web(browser).getWebChromeClient().onProgressChanged(null, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // Two history entries make going back possible. The back key is then consumed (true),
        // calls goBack once and leaves the activity running.
        web(browser).pushEntryToHistory("http://example.org");
        web(browser).pushEntryToHistory("https://example.org/drugs");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web(browser).getGoBackInvocations());
        assertFalse(browser.isFinishing());
    }

    /** Fills the form of the browser screen and saves it with toolbar item tool_add. */
    private void save(MainActivity browser, String title, String description, String... substances) {
        field(browser, R.id.editCure).setText(title);
        // The second title field gets the title plus " порошок", the value later checked as
        // title_big.
        field(browser, R.id.editCure2).setText(title + " порошок");
        field(browser, R.id.editTextCure).setText(description);
        for (int i = 0; i < substances.length; i++) {
            LinearLayout row = rows(browser).get(i);
            rowText(row).setText(substances[i]);
            // A row's button adds the next row, so it is pressed after every substance but the
            // last, leaving one row per substance. The text is set first because the button stays
            // disabled until its field is edited.
            if (i + 1 < substances.length) {
                rowButton(row).performClick();
            }
        }
        toolbar(browser, R.id.tool_add);
    }

    @Test
    public void addSavesTheDrugAndLinksItsGenericsBothWays() {
        MainActivity browser = startBrowser();
        // An existing user drug with the same two substances. The new drug is expected at earlier
        // + 1, which assumes consecutive ids in pillowuser.
        int earlier = addUserDrug(browser, "Фервекс", "|парацетамол|фенилэфрин|", "Своё");

        // The second substance carries a trailing space and the description contains single
        // quotes. The asserts below expect the description stored exactly and the substances
        // trimmed and joined between pipes.
        save(browser, "Терафлю", "Не путать с 'Колдрекс'", "парацетамол", "фенилэфрин ");

        assertEquals("Лекарство сохранено в базе данных", ShadowToast.getTextOfLatestToast());
        MyDatabase db = MyDatabase.getDb(browser);
        int added = earlier + 1;
        Cursor drug = db.getId(added, "pillowuser");
        assertEquals("Терафлю", drug.getString(drug.getColumnIndex("title")));
        assertEquals("Терафлю порошок", drug.getString(drug.getColumnIndex("title_big")));
        assertEquals("Не путать с 'Колдрекс'", drug.getString(drug.getColumnIndex("all_description")));
        assertEquals("|парацетамол|фенилэфрин|", drug.getString(drug.getColumnIndex("substance")));
        assertEquals(1, drug.getInt(drug.getColumnIndex("star")));
        // Linking works both ways: the new row's jeneric_id holds the earlier id, and the earlier
        // row's holds the new id, each wrapped in pipes.
        assertEquals("|" + earlier + "|", drug.getString(drug.getColumnIndex("jeneric_id")));
        Cursor other = db.getId(earlier, "pillowuser");
        assertEquals("|" + added + "|", other.getString(other.getColumnIndex("jeneric_id")));
        Cursor link = db.getJenericTable();
        assertTrue(link.moveToFirst());
        assertEquals(Arrays.asList(7, added), Arrays.asList(link.getInt(link.getColumnIndex("id1")), link.getInt(link.getColumnIndex("id2"))));
        // After a save the form is cleared back to a single substance row.
        assertEquals("", field(browser, R.id.editCure).getText().toString());
        assertEquals(1, rows(browser).size());
    }

    @Test
    public void aSubstanceWithATrailingSpaceIsLinkedAsTheTrimmedOne() {
        MainActivity browser = startBrowser();
        // Its only substance matches the new one only after trimming, so the link asserted below
        // shows that the trailing space is dropped.
        int earlier = addUserDrug(browser, "Упсарин", "|ацетилсалициловая кислота|", "Своё");

        save(browser, "Аспирин Кардио", "Своё", "ацетилсалициловая кислота ");

        MyDatabase db = MyDatabase.getDb(browser);
        Cursor drug = db.getId(earlier + 1, "pillowuser");
        assertEquals("|" + earlier + "|", drug.getString(drug.getColumnIndex("jeneric_id")));
        Cursor link = db.getJenericTable();
        assertTrue(link.moveToFirst());
        assertEquals(6, link.getInt(link.getColumnIndex("id1")));
    }

    @Test
    public void aDrugWithoutDescriptionSiteOrFolderIsNotSaved() {
        MainActivity browser = startBrowser();
        // With an empty description and no site or folder, the save is refused with the error
        // toast, yet the form is still cleared.
        save(browser, "Пустое", "", "ибупрофен");

        assertEquals("Ошибка записи в базу данных", ShadowToast.getTextOfLatestToast());
        assertEquals(0, MyDatabase.getDb(browser).getPilloWUser().getCount());
        assertEquals("", field(browser, R.id.editCure).getText().toString());
    }

    @Test
    public void editModeFillsTheFormAndUpdatesAndRelinksTheRow() {
        startMain();
        // The database is reached through the application context, so rows can be prepared before
        // any screen shows them.
        MyDatabase db = MyDatabase.getDb(org.robolectric.RuntimeEnvironment.getApplication());
        // addToDatabase returns the new row's id. updateDb0 then fills in the drug fields, and
        // addToJenericTable adds a link, so the edit starts with a link row already present.
        int id = db.addToDatabase("Site_1/", "Страница", "http://example.org/", "Сайт");
        db.updateDb0(drug("Бруфен", "|ибупрофен|нимесулид|", "Своё"), id, null);
        db.addToJenericTable(1, id, 1);
        // A fresh main screen is started after the data exists, so its list shows the new row.
        cc.dratelio.jenerics.MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_list);
        runBackground();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The long click on position 0 passes the row id, and tableRowD1 in the resulting "dialog"
        // fragment starts the browser in edit mode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, id);
        runBackground();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.tableRowD1).performClick();
        MainActivity browser = open(shadowOf(main).getNextStartedActivity());

        assertEquals("Бруфен", field(browser, R.id.editCure).getText().toString());
        assertEquals("Своё", field(browser, R.id.editTextCure).getText().toString());
        assertEquals(Arrays.asList("ибупрофен", "нимесулид"),
                Arrays.asList(rowText(rows(browser).get(0)).getText().toString(), rowText(rows(browser).get(1)).getText().toString()));
        assertEquals(View.VISIBLE, field(browser, R.id.editSite).getVisibility());
        assertEquals("http://example.org/", field(browser, R.id.editSite).getText().toString());
        // The folder Site_1/ is shown with index.html appended.
        assertEquals("Site_1/index.html", field(browser, R.id.editSiteLocal).getText().toString());
        // An open left drawer and the Обновить title mark edit mode.
        assertTrue(((DrawerLayout) browser.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        assertEquals("Обновить", ((Toolbar) browser.findViewById(R.id.toolbar)).getTitle().toString());

        // Changing the first substance and emptying the second updates the same row instead of
        // adding one, and the empty row is left out of substance.
        rowText(rows(browser).get(0)).setText("парацетамол");
        rowText(rows(browser).get(1)).setText("");
        toolbar(browser, R.id.tool_add);

        assertEquals(1, db.getPilloWUser().getCount());
        Cursor drug = db.getId(id, "pillowuser");
        assertEquals("|парацетамол|", drug.getString(drug.getColumnIndex("substance")));
        Cursor links = db.getJenericTable();
        List<Integer> linked = new ArrayList<Integer>();
        while (links.moveToNext()) {
            linked.add(links.getInt(links.getColumnIndex("id1")));
        }
        assertEquals(Arrays.asList(4, 5), linked);

        // The service's result with the row id disables the description. Emptying editSiteLocal
        // enables it again, so the enabled state follows that field.
        browser.onActivityResult(MainActivity.CODE_SERVICE, id, null);
        assertFalse(field(browser, R.id.editTextCure).isEnabled());
        field(browser, R.id.editSiteLocal).setText("");
        assertTrue(field(browser, R.id.editTextCure).isEnabled());
    }

    @Test
    public void theRowButtonIsEnabledByTheFirstEditAndAddsTheNextRow() {
        MainActivity browser = startBrowser();
        LinearLayout first = rows(browser).get(0);
        // The button starts disabled and an edit enables it. A click adds a row and disables it
        // again, while the new row's button waits for its own edit, even a single letter.
        assertFalse(rowButton(first).isEnabled());

        rowText(first).setText("парацетамол");
        assertTrue(rowButton(first).isEnabled());
        rowButton(first).performClick();

        assertEquals(2, rows(browser).size());
        assertFalse(rowButton(first).isEnabled());
        assertFalse(rowButton(rows(browser).get(1)).isEnabled());
        rowText(rows(browser).get(1)).setText("к");
        assertTrue(rowButton(rows(browser).get(1)).isEnabled());
    }

    @Test
    public void settingsAreAppliedOnReturnAndFinishCloses() {
        MainActivity browser = startBrowser();
        // tool_set starts Preferences; the changed preferences are checked after the result comes
        // back through receiveResult.
        toolbar(browser, R.id.tool_set);
        Intent settings = shadowOf(browser).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(browser).edit().putBoolean("enable_javascript", false)
                .putString("user_agent", "TestAgent/1.0").putBoolean("save_to_star", false).commit();
        shadowOf(browser).receiveResult(settings, 0, null);
        WebView webView = (WebView) browser.findViewById(R.id.webview);
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertEquals("TestAgent/1.0", webView.getSettings().getUserAgentString());
        assertFalse(((CheckBox) browser.findViewById(R.id.checkBoxStarSave)).isChecked());

        toolbar(browser, R.id.tool_finish);
        assertTrue(browser.isFinishing());
    }
}
