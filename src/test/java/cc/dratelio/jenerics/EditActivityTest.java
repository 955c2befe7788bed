/*
 * Robolectric tests of the drug page. Each builds the main list with bundled and user rows and
 * opens a row as the list would. It then checks what EditActivity shows or does: HTML content or a
 * saved page file, the generics dialog, the star toggle, and the site info dialog across
 * recreation.
 */
package cc.dratelio.jenerics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cc.dratelio.jenerics.browser.DirectoryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest extends AppTest {

    private MainActivity main;
    private ActivityController<EditActivity> edit;
    private int typed, saved;

    /** Starts the app with a typed user drug and one saved from a page, then its list. */
    private void startWithUserDrugs() {
        startMain();
        // startMain runs once first so the bundled database exists before rows are added to it.
        typed = addUserDrug(RuntimeEnvironment.getApplication(), "Бруфен", "|ибупрофен|", "Своё описание");
        saved = MyDatabase.getDb(RuntimeEnvironment.getApplication())
                .addToDatabase("Site_1/", "Страница", "http://example.org/", "Сайт");
        // A second start reloads the list so it holds the two new rows.
        main = startMain();
    }

    /** Clicks the list row with this title and opens the drug page it starts. */
    private EditActivity openRow(String title) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Positions come from the rendered titles, so a title missing from the list gives -1 and
        // the test fails there.
        int position = titles(main).indexOf(title);
        View row = list.getAdapter().getView(position, null, list);
        // The click carries the adapter's row id, as a real tap would, and the activity it starts
        // is then built from the recorded intent.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        return open(shadowOf(main).getNextStartedActivity());
    }

    private EditActivity open(Intent intent) {
        edit = Robolectric.buildActivity(EditActivity.class, intent).setup();
        EditActivity activity = hosted(edit.get());
        runBackground();
        return activity;
    }

    private static ShadowWebView web(EditActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static String html(EditActivity activity) {
        // Drug rows are rendered as HTML passed to loadDataWithBaseURL, while saved pages are
        // loaded by URL and read through getLastLoadedUrl.
        return web(activity).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsTheDrugAsHtmlOrItsSavedPage() {
        startWithUserDrugs();

        String bundled = html(openRow("Колдрекс"));
        for (String part : new String[]{"<h3>Колдрекс</h3>", "Колдрекс порошок", "парацетамол;фенилэфрин", "Средство от простуды."}) {
            assertTrue(part, bundled.contains(part));
        }
        String own = html(openRow("Бруфен"));
        // The substance stored as |ибупрофен| appears without its bars, right after a closing
        // span.
        assertTrue(own.contains("Своё описание") && own.contains("</span>ибупрофен</p>"));
        assertEquals("file://" + DirectoryHelper.DEFAULT_DIR + "Site_1/index.html", web(openRow("Сайт")).getLastLoadedUrl());
        int untitled = MyDatabase.getDb(main).addToDatabase("Site_2/", "", "http://example.org/2", "Без заголовка");
        // This row is added after the list was built, so it is opened by an intent with table tag
        // 0, the tag that rows added by addToDatabase are opened with. An empty second argument
        // still leads to index.html in its folder.
        Intent intent = new Intent().putExtra(EditActivity.KEY_ID, (long) untitled).putExtra(EditActivity.KEY_TABLE, 0);
        assertEquals("file://" + DirectoryHelper.DEFAULT_DIR + "Site_2/index.html", web(open(intent)).getLastLoadedUrl());
    }

    @Test
    public void genericsListBothTablesAndOpenTheChosenDrug() {
        startWithUserDrugs();
        // Links bundled row 1 with the typed drug; the assertions below see the link from both
        // sides.
        MyDatabase.getDb(main).addToJenericTable(1, typed, 1);

        EditActivity nurofen = openRow("Нурофен");
        assertEquals(java.util.Arrays.asList("Миг 400 таблетки 400 мг", "Ибупрофен", "Бруфен"), generics(nurofen));
        // Item 2 is Бруфен; choosing it starts that drug's page and finishes the current one.
        shadowOf(dialogOf(nurofen)).clickOnItem(2);
        Intent chosen = shadowOf(nurofen).getNextStartedActivity();
        assertTrue(nurofen.isFinishing());

        EditActivity brufen = open(chosen);
        assertTrue(html(brufen).contains("Своё описание"));
        assertEquals(java.util.Arrays.asList("Нурофен таблетки 200 мг"), generics(brufen));

        shadowOf(openRow("Аспирин")).clickMenuItem(R.id.action_jenerics);
        // A drug with no generics gets this toast.
        assertEquals("Ничего не найдено :(", ShadowToast.getTextOfLatestToast());
        // getJeneric is called statically with a null first argument and finds one row for this
        // title.
        assertEquals(1, MyDatabase.getJeneric(null, "Нурофен таблетки 200 мг").getCount());
    }

    private List<String> generics(EditActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_jenerics);
        runBackground();
        AlertDialog dialog = dialogOf(activity);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            // Items are read through toString, the text the dialog lists.
            titles.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private static AlertDialog dialogOf(EditActivity activity) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogList")).getDialog();
    }

    @Test
    public void starTogglesTheRowAndTheIcon() {
        startWithUserDrugs();
        EditActivity activity = openRow("Панадол");
        RoboMenuItem star = new RoboMenuItem(R.id.action_add_star);

        // onOptionsItemSelected is called directly with a RoboMenuItem so that the icon the
        // activity sets on it can be read back.
        activity.onOptionsItemSelected(star);
        assertEquals(R.drawable.del_star, shadowOf(star.getIcon()).getCreatedFromResId());
        assertEquals(1, MyDatabase.getDb(activity).getPillow3().getCount());

        activity.onOptionsItemSelected(star);
        assertEquals(R.drawable.star, shadowOf(star.getIcon()).getCreatedFromResId());
        assertEquals(0, MyDatabase.getDb(activity).getPillow3().getCount());
    }

    @Test
    public void siteInfoShowsTheSiteAndItsFolder() {
        startWithUserDrugs();
        MyDatabase.getDb(main).updateDb0(drug("Сайт", "", "Описание сайта"), saved, null);
        EditActivity activity = openRow("Сайт");

        shadowOf(activity).clickMenuItem(R.id.action_info);
        runBackground();
        // The second pass checks the dialog fragment restored after recreate. Each pass ends with
        // a recreate, and hosted is applied to every new instance.
        for (int rotations = 0; rotations < 2; rotations++) {
            View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_ifo"))
                    .getDialog().getWindow().getDecorView();
            assertEquals("http://example.org/", ((TextView) dialog.findViewById(R.id.tvd1)).getText().toString());
            assertEquals(DirectoryHelper.DEFAULT_DIR + "Site_1/index.html", ((TextView) dialog.findViewById(R.id.tvd2)).getText().toString());
            activity = hosted(edit.recreate().get());
            runBackground();
        }
    }
}
