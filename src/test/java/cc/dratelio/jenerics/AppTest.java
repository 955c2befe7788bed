package cc.dratelio.jenerics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.dratelio.jenerics.browser.DirectoryHelper;
import cc.dratelio.jenerics.browser.MainActivity.InfoEditText;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared setup: a fresh database singleton, and AsyncTask work held until runBackground().
 */
public abstract class AppTest {

    private final List<Runnable> background = new ArrayList<Runnable>();

    @Before
    public void resetApp() {
        MyDatabase.database = null;
        // DEFAULT_DIR is fixed at first use, so one test's storage folder would outlive it.
        DirectoryHelper.deleteDirectory(new File(DirectoryHelper.DEFAULT_DIR));
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** Runs the queued AsyncTask work, and the main-thread work it posts, until none is left. */
    protected void runBackground() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The controller of the last main screen startMain built. */
    protected ActivityController<MainActivity> mainController;

    protected MainActivity startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = hosted(mainController.get());
        runBackground();
        return activity;
    }

    /**
     * AppCompat 23's activities wrap their Resources with the system class loader, which under
     * Robolectric loads framework drawables (the progress dialogs' spinner) outside the sandbox.
     */
    protected static <T extends Activity> T hosted(T activity) {
        ReflectionHelpers.setField(activity.getResources(), "mClassLoader", activity.getClassLoader());
        ReflectionHelpers.setField(activity.getResources(), "mDrawableInflater", null);
        return activity;
    }

    /** A drug as the browser screen's form hands it to MyDatabase. */
    protected static InfoEditText drug(String title, String substance, String description) {
        InfoEditText drug = new InfoEditText();
        drug.title = title;
        drug.titleDescr = "";
        drug.allDescr = description;
        InfoEditText.substance = substance;
        return drug;
    }

    /** Adds a user drug through the app's own insert and returns its id. */
    protected static int addUserDrug(Context context, String title, String substance, String description) {
        return MyDatabase.getDb(context).addaddToDatabase2(drug(title, substance, description));
    }

    /** The titles the main list shows, in order. */
    protected static List<String> titles(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.label_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }
}
