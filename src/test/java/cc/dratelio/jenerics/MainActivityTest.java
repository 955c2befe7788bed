/*
 * Robolectric tests of the main screen, from the first copy of the bundled database through
 * search, stars, the user-drug dialog, settings and the browser round trip. They also cover backup
 * and restore of stars, user drugs and links as a zipped JSON file. Most tests start through
 * startMain, which runs queued background work and fixes resources. Work that must be seen before
 * that runs, such as the splash text, builds the activity directly. Where a test needs the next
 * start to reopen the database, it closes and clears the singleton by hand.
 */
package cc.dratelio.jenerics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.dratelio.jenerics.browser.DirectoryHelper;
import cc.dratelio.jenerics.browser.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest extends AppTest {

    /**
     * The bundled titles in list order; tests compare the full list, or parts of it, with this.
     */
    private static final java.util.List<String> BUNDLED = Arrays.asList(
            "Аспирин", "Ибупрофен", "Колдрекс", "Миг 400", "Нурофен", "Панадол", "Парацетамол");

    @Test
    public void firstStartCopiesTheBundledDatabaseAndListsIt() {
        // Reports external storage as mounted for this first start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Built directly instead of through startMain, so that the splash and the permission
        // request are seen before the background copy runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView splash = (TextView) activity.findViewById(R.id.textsplash);
        assertEquals(activity.getString(R.string.load_base), splash.getText().toString());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        runBackground();

        // After the queued work runs, the copied database file is in the app's external files
        // folder.
        assertTrue(new File(activity.getExternalFilesDir(null), "jeneric3.db").exists());
        assertEquals(BUNDLED, titles(activity));
        View firstRow = ((ListView) activity.findViewById(android.R.id.list)).getChildAt(0);
        assertEquals("Аспирин", ((TextView) firstRow.findViewById(R.id.label_title)).getText().toString());
    }

    @Test
    public void laterStartListsUserDrugsFirstAndAnOldCounterCopiesAgain() {
        startMain();
        Context context = RuntimeEnvironment.getApplication();
        addUserDrug(context, "Бруфен", "|ибупрофен|", "Своё");
        addUserDrug(context, "Анальгин", "", "Своё");

        MainActivity later = startMain();
        // User drugs come before the bundled ones, with Анальгин, added last, first.
        assertEquals(Arrays.asList("Анальгин", "Бруфен", "Аспирин", "Ибупрофен", "Колдрекс", "Миг 400",
                "Нурофен", "Панадол", "Парацетамол"), titles(later));

        // Closing and clearing the singleton lets the next activity open the database again under
        // the new counter.
        MyDatabase.database.close();
        MyDatabase.database = null;
        context.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(MainActivity.APP_PREFERENCES_COUNTER, 3).commit();
        MainActivity upgraded = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView splash = (TextView) upgraded.findViewById(R.id.textsplash);
        assertEquals(upgraded.getString(R.string.upgrade_base), splash.getText().toString());
        runBackground();
        assertEquals(BUNDLED, titles(upgraded));

        addUserDrug(context, "Бруфен", "|ибупрофен|", "Своё");
        MyDatabase.getDb(context).updateStar(2, 1, "pillow3");
        MyDatabase.database.close();
        MyDatabase.database = null;
        context.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(MainActivity.APP_PREFERENCES_COUNTER, 5).commit();
        MainActivity kept = startMain();
        assertEquals("Бруфен", titles(kept).get(0));
        assertEquals(1, MyDatabase.getDb(context).getPillow3().getCount());
    }

    @Test
    public void theDeviceIdHasTwoHexDigitsForEveryDigestByte() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // The expected id is 32 upper-case hex characters, two for each of 16 digest bytes, so a
        // small byte keeps its leading zero, as in the second pair 01.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", DebagClass.secureId(context));
    }

    @Test
    public void searchFiltersBothTablesWithPrefixMatchesFirst() {
        MainActivity activity = startMain();
        addUserDrug(activity, "Найз", "|нимесулид|", "Своё");

        // The query н matches five titles regardless of case. Найз and Нурофен start with it and
        // come first, then Аспирин, Ибупрофен and Панадол, which only contain it.
        activity.myFragment.getSeachView().setQuery("н", false);
        runBackground();

        java.util.List<String> found = titles(activity);
        assertEquals(5, found.size());
        assertEquals(Arrays.asList("Найз", "Нурофен"), found.subList(0, 2));
        assertEquals("Панадол", found.get(4));

        activity.myFragment.getSeachView().setQuery("Ксарелто", false);
        runBackground();
        // A query with no match shows button0.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button0).getVisibility());
        activity.myFragment.getSeachView().setQuery("", false);
        runBackground();
        assertEquals("Найз", titles(activity).get(0));
        // Clearing the query brings back the user drug first and then every bundled row, and hides
        // both the empty view and button0.
        assertEquals(BUNDLED, titles(activity).subList(1, 8));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button0).getVisibility());
    }

    @Test
    public void starShowsOnlyStarredRowsAndBack() {
        MainActivity activity = startMain();
        // Stars the pillow3 row with id 5, which lists as Парацетамол.
        MyDatabase.getDb(activity).updateStar(5, 1, "pillow3");

        shadowOf(activity).clickMenuItem(R.id.action_star);
        runBackground();
        assertEquals(Arrays.asList("Парацетамол"), titles(activity));
        assertEquals(R.drawable.del_star, starIcon(activity));

        shadowOf(activity).clickMenuItem(R.id.action_star);
        runBackground();
        assertEquals(BUNDLED, titles(activity));
        assertEquals(R.drawable.list_star, starIcon(activity));
    }

    private static int starIcon(MainActivity activity) {
        // The star item is a private field of the fragment, read by reflection.
        MenuItem star = ReflectionHelpers.getField(activity.myFragment, "actionStar");
        return shadowOf(star.getIcon()).getCreatedFromResId();
    }

    @Test
    public void myDrugsLongPressOpensEditsAndDeletesWithLinksAndFolder() throws Exception {
        MainActivity activity = startMain();
        MyDatabase db = MyDatabase.getDb(activity);
        int page = db.addToDatabase("Site_1/", "Страница", "http://example.org/", "Сайт");
        File folder = new File(DirectoryHelper.DEFAULT_DIR, "Site_1");
        assertTrue(folder.mkdirs() && new File(folder, "index.html").createNewFile());
        int other = addUserDrug(activity, "Другой", "", "Своё");
        // The other drug's jeneric_id list holds the page's id between bars, and a link-table row
        // ties bundled row 1 to the page, so deleting the page has both to clean up.
        db.updateJeneric("|" + page + "|", other);
        db.addToJenericTable(1, page, 1);

        shadowOf(activity).clickMenuItem(R.id.action_list);
        runBackground();
        // action_list shows only user drugs.
        assertEquals(Arrays.asList("Сайт", "Другой"), titles(activity));

        longPressRow(activity, 0, R.id.tableRowD0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(page, open.getLongExtra(EditActivity.KEY_ID, 0));
        // Table tag 0 is the one these user rows are opened with.
        assertEquals(0, open.getIntExtra(EditActivity.KEY_TABLE, -1));

        longPressRow(activity, 0, R.id.tableRowD1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(cc.dratelio.jenerics.browser.MainActivity.class.getName(), edit.getComponent().getClassName());
        // Edit opens the browser screen with the row id as an int extra under id_redact.
        assertEquals(page, edit.getIntExtra("id_redact", 0));

        longPressRow(activity, 0, R.id.tableRowD2);
        runBackground();
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Другой"), titles(activity));
        // Deleting the page also removes its folder, its link-table row and its id from the other
        // drug's list, which keeps only the bar.
        assertFalse(folder.exists());
        assertEquals(0, db.getJenericTable().getCount());
        Cursor c = db.getId(other, "pillowuser");
        assertEquals("|", c.getString(c.getColumnIndex("jeneric_id")));

        // A drug with no folder or links is deleted the same way, leaving the list empty.
        longPressRow(activity, 0, R.id.tableRowD2);
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
        assertTrue(titles(activity).isEmpty());
    }

    private void longPressRow(MainActivity activity, int position, int dialogRow) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // getChildAt counts only the rows on screen, so the position is shifted by the first
        // visible one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        runBackground();
        // A dialogRow of 0 only opens the long-press dialog, so a test can act on it after a
        // rotation.
        if (dialogRow != 0) {
            pressDialogRow(activity, dialogRow);
        }
    }

    private void pressDialogRow(MainActivity activity, int dialogRow) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(dialogRow).performClick();
        runBackground();
    }

    @Test
    public void theMyDrugAndBackupFolderDialogsOutliveARotation() {
        MainActivity activity = startMain();
        int own = addUserDrug(activity, "Бруфен", "|ибупрофен|", "Своё");
        shadowOf(activity).clickMenuItem(R.id.action_list);
        runBackground();
        // The long-press dialog is left open across the rotation, and its restored copy must still
        // open the same drug.
        longPressRow(activity, 0, 0);
        activity = rotate();
        pressDialogRow(activity, R.id.tableRowD0);
        assertEquals(own, shadowOf(activity).getNextStartedActivity().getLongExtra(EditActivity.KEY_ID, 0));

        shadowOf(activity).clickMenuItem(R.id.tool_creat_back);
        runBackground();
        activity = rotate();
        // After a rotation, the backup folder dialog is restored with the default folder filled
        // in; open is false so the menu is not clicked again.
        assertEquals(DirectoryHelper.DEFAULT_DIR, restoreFrom(activity, null, false).getText().toString());
    }

    private MainActivity rotate() {
        // recreate gives a new activity instance, which needs hosted again.
        MainActivity activity = hosted(mainController.recreate().get());
        runBackground();
        return activity;
    }

    @Test
    public void helpShowsTheHelpDialog() {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        runBackground();
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_ifohelp");
        assertTrue(help.getDialog().isShowing());
    }

    @Test
    public void settingsOpenThePreferenceScreenWithEveryKey() {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_setting);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());

        PreferenceActivity preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        for (String key : new String[]{"save_to_star", "enable_javascript", "user_agent",
                "is_custom_storage_dir", "custom_storage_dir", "avtomatic_start_br"}) {
            assertNotNull(key, preferences.findPreference(key));
        }
    }

    @Test
    public void browserMenuOpensTheBrowserAndTheReturnRefreshesTheList() {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_browser);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cc.dratelio.jenerics.browser.MainActivity.class.getName(), intent.getComponent().getClassName());
        final java.util.List<Activity> stopped = new java.util.ArrayList<Activity>();
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStopped(Activity a) { stopped.add(a); }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        // The lifecycle callback records that the main screen, and only it, is stopped.
        mainController.pause().stop();
        assertEquals(Arrays.asList(activity), stopped);

        addUserDrug(activity, "Ксефокам", "|лорноксикам|", "Своё");
        // Delivers the browser's return with result code 0 and no data; the list is reloaded and
        // shows the drug added while away.
        shadowOf(activity).receiveResult(intent, 0, null);
        runBackground();
        assertEquals("Ксефокам", titles(activity).get(0));
    }

    @Test
    public void backupWritesTheZipIntoANewStorageFolder() throws Exception {
        MainActivity activity = startMain();
        MyDatabase.getDb(activity).updateStar(2, 1, "pillow3");
        int own = addUserDrug(activity, "Бруфен", "|ибупрофен|", "Своё");
        MyDatabase.getDb(activity).addToJenericTable(1, own, 1);
        // AppTest deletes the storage folder before each test, so the backup has to create it.
        assertFalse(new File(DirectoryHelper.DEFAULT_DIR).exists());

        shadowOf(activity).clickMenuItem(R.id.tool_backap);
        runBackground();

        ZipInputStream zip = new ZipInputStream(new FileInputStream(DirectoryHelper.DEFAULT_DIR + MainActivity.FILE_NAME_ZIP));
        ZipEntry entry = zip.getNextEntry();
        assertEquals(MainActivity.FILE_NAME, entry.getName());
        // The \A delimiter makes Scanner read the rest of the entry as one token, the whole JSON
        // text.
        JSONObject backup = new JSONObject(new Scanner(zip, "UTF-8").useDelimiter("\\A").next());
        assertEquals(7, backup.getInt("version"));
        // The backup lists the starred pillow3 row by id, the user drug with its title, and the
        // link by the user drug's id under id2.
        assertEquals(2, backup.getJSONArray("pillow3").getJSONObject(0).getInt("_id"));
        assertEquals("Бруфен", backup.getJSONArray("pillowuser").getJSONObject(0).getString("title"));
        assertEquals(own, backup.getJSONArray("jeneric_table").getJSONObject(0).getInt("id2"));
        // The zip holds exactly one entry.
        assertEquals(null, zip.getNextEntry());
    }

    @Test
    public void restoreBringsBackStarsDrugsAndLinks() {
        MainActivity activity = startMain();
        MyDatabase db = MyDatabase.getDb(activity);
        db.updateStar(2, 1, "pillow3");
        int own = addUserDrug(activity, "Бруфен", "|ибупрофен|", "Своё");
        db.addToJenericTable(1, own, 1);
        shadowOf(activity).clickMenuItem(R.id.tool_backap);
        runBackground();
        db.updateStar(2, 0, "pillow3");
        // The star is cleared and deletNote runs after the backup, so what the assertions below
        // find must come from the restore.
        db.deletNote();

        EditText folder = restoreFrom(activity, null);

        // A null folder keeps the path the dialog filled in, the default storage folder.
        assertEquals(DirectoryHelper.DEFAULT_DIR, folder.getText().toString());
        assertEquals("База данных скопирована", ShadowToast.getTextOfLatestToast());
        assertEquals("Бруфен", titles(activity).get(0));
        assertEquals(1, db.getPillow3().getCount());
        assertEquals(1, db.getJenericTable().getCount());
    }

    @Test
    public void restoreFromAFolderWithoutAReadableBackupFails() throws Exception {
        MainActivity activity = startMain();
        // Each case makes the restore fail in another way: a folder with no backup, a backup file
        // that is not a zip, a zip holding text that is not JSON, and a zip holding an empty file.
        assertRestoreFails(activity, RuntimeEnvironment.getApplication().getCacheDir() + "/");

        new File(DirectoryHelper.DEFAULT_DIR).mkdirs();
        write(DirectoryHelper.DEFAULT_DIR + MainActivity.FILE_NAME_ZIP, "not a zip");
        assertRestoreFails(activity, null);

        write(DirectoryHelper.DEFAULT_DIR + MainActivity.FILE_NAME, "not json");
        // createZip packs the file just written into a zip beside it, named after it plus .zip.
        Zip.createZip(MainActivity.FILE_NAME, DirectoryHelper.DEFAULT_DIR);
        assertRestoreFails(activity, null);

        addUserDrug(activity, "Бруфен", "|ибупрофен|", "Своё");
        write(DirectoryHelper.DEFAULT_DIR + MainActivity.FILE_NAME, "");
        Zip.createZip(MainActivity.FILE_NAME, DirectoryHelper.DEFAULT_DIR);
        assertRestoreFails(activity, null);
        // The failed restore leaves in place the user drug added before it.
        assertEquals("Бруфен", titles(activity).get(0));
    }

    private static void write(String path, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        out.write(text.getBytes());
        out.close();
    }

    private void assertRestoreFails(MainActivity activity, String folder) {
        // Clears earlier toasts so that only this restore's toast can satisfy the assertion.
        ShadowToast.reset();
        restoreFrom(activity, folder);
        assertEquals("Ошибка копирования базы данных", ShadowToast.getTextOfLatestToast());
    }

    private EditText restoreFrom(MainActivity activity, String folder) {
        return restoreFrom(activity, folder, true);
    }

    private EditText restoreFrom(MainActivity activity, String folder, boolean open) {
        if (open) {
            shadowOf(activity).clickMenuItem(R.id.tool_creat_back);
            runBackground();
        }
        View dialog = null;
        // The path dialog is found by its class among the fragments, not by a tag.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainActivity.PuthDialog) {
                dialog = ((MainActivity.PuthDialog) fragment).getDialog().getWindow().getDecorView();
            }
        }
        EditText path = (EditText) dialog.findViewById(R.id.puthEt);
        if (folder != null) {
            path.setText(folder);
        }
        ((Button) dialog.findViewById(R.id.warnOk)).performClick();
        // The restore runs as queued background work, so it is drained before the caller checks
        // toasts and the list.
        runBackground();
        return path;
    }
}
