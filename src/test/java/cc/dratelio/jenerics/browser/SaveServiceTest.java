/*
 * Runs SaveService against a local com.sun HttpServer on a free port and checks what a saved page
 * leaves behind. That means a folder holding the page and its resources with rewritten links, a
 * pillowuser row with site, folder and page title, the result pending intent fired, and the
 * notifications posted. A test knows the save is over by shutting down the service's private
 * executor, read by reflection, and awaiting its termination. Two latches can hold the image
 * download in the middle of a save, so a notification action can be pressed while the save runs.
 */
package cc.dratelio.jenerics.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import cc.dratelio.jenerics.AppTest;
import cc.dratelio.jenerics.MyDatabase;
import cc.dratelio.jenerics.R;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SaveServiceTest extends AppTest {

    /**
     * The image is referenced as /img/pill.png and as img/pill.png, which from the root page name
     * the same file, so one pill.png is saved. /gone.png is answered with 404 and leaves no file
     * without failing the save.
     */
    private static final String PAGE = "<html><head><title>Найз инструкция</title>"
            + "<link rel=\"stylesheet\" href=\"/css/style.css\"><script src=\"app.js\"></script></head>"
            + "<body><img src=\"/img/pill.png\"><img src=\"img/pill.png\"><img src=\"/gone.png\"><p>Нимесулид</p></body></html>";

    private HttpServer server;
    private String site;
    /**
     * Counted down by the server when the held image is requested, so the test knows the save has
     * reached that point.
     */
    private final CountDownLatch imageRequested = new CountDownLatch(1);
    /**
     * Released by the test to let the held image reply. stopServer also releases it so no handler
     * waits out its 10 seconds.
     */
    private final CountDownLatch releaseImage = new CountDownLatch(1);
    private boolean holdImage;
    private MainActivity browser;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port. site is built from the port actually bound and ends in a
        // slash, so paths can be appended to it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        releaseImage.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        HashMap<String, String> bodies = new HashMap<String, String>();
        bodies.put("/", PAGE);
        bodies.put("/css/style.css", "p { color: green; }");
        bodies.put("/app.js", "var saved = true;");
        bodies.put("/img/pill.png", "PNG");
        // While holdImage is set, the image reply waits until the test releases it or 10 seconds
        // pass.
        if (path.equals("/img/pill.png") && holdImage) {
            imageRequested.countDown();
            try {
                releaseImage.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Unknown paths get the body no with status 404. The byte count passed to
        // sendResponseHeaders matches what is written.
        byte[] body = bodies.containsKey(path) ? bodies.get(path).getBytes("UTF-8") : "no".getBytes();
        exchange.getResponseHeaders().add("Content-Type", path.equals("/") ? "text/html; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(bodies.containsKey(path) ? 200 : 404, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Opens the browser screen, loads url and presses tool_add_site; returns the service's intent. */
    private Intent saveFromBrowser(Intent start, String url) {
        startMain();
        browser = hosted(Robolectric.buildActivity(MainActivity.class, start).setup().get());
        ((EditText) browser.findViewById(R.id.edittext)).setText(url);
        ((EditText) browser.findViewById(R.id.editCure)).setText("Найз");
        ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.tool_add_site, 0);
        // The started service is recorded, not run; the tests run it themselves from this intent.
        Intent intent = shadowOf(browser).getNextStartedService();
        // Robolectric gives no pending result (createPendingResult is null), so a broadcast stands for it.
        return intent.putExtra(MainActivity.PARAME_PI, PendingIntent.getBroadcast(browser, 0, new Intent("saved"), 0));
    }

    private SaveService run(Intent intent) throws InterruptedException {
        SaveService service = Robolectric.buildService(SaveService.class, intent).create().startCommand(0, 1).get();
        // Shutting the executor down lets queued saves finish but accepts no more, and termination
        // marks the end of all of them. runBackground then runs the background work they left
        // behind.
        ThreadPoolExecutor executor = ReflectionHelpers.getField(service, "executor");
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        runBackground();
        return service;
    }

    private static List<String> notificationTitles() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<String>();
        // Collects the title of every notification the manager still holds, in its order.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    private static String[] savedFolders() {
        String[] names = new File(DirectoryHelper.DEFAULT_DIR).list();
        // list returns null when the folder doesn't exist, which counts as no saved folders.
        return names == null ? new String[0] : names;
    }

    @Test
    public void savesThePageWithItsResourcesAndAddsTheDrug() throws Exception {
        run(saveFromBrowser(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), site));

        String[] folders = savedFolders();
        assertEquals(1, folders.length);
        // The folder is named after the drug title, with an underscore and more after it.
        assertTrue(folders[0].startsWith("Найз_"));
        File folder = new File(DirectoryHelper.DEFAULT_DIR, folders[0]);
        String[] files = folder.list();
        // Sorted because list gives no order. Exactly four files means the duplicate image was
        // saved once and the missing one not at all.
        Arrays.sort(files);
        assertEquals(Arrays.asList("app.js", "index.html", "pill.png", "style.css"), Arrays.asList(files));
        String saved = new String(java.nio.file.Files.readAllBytes(new File(folder, "index.html").toPath()), "UTF-8");
        // Links in the saved page are rewritten to the bare file names inside the folder.
        assertTrue(saved.contains("href=\"style.css\"") && saved.contains("src=\"pill.png\"") && saved.contains("src=\"app.js\""));

        Cursor row = MyDatabase.getDb(browser).getPilloWUser();
        assertTrue(row.moveToFirst());
        int id = row.getInt(row.getColumnIndex("_id"));
        assertEquals("Найз", row.getString(row.getColumnIndex("title")));
        HashMap<String, String> info = MyDatabase.getDb(browser).getOtherInfo(id);
        assertEquals(site, info.get("SITE"));
        // DIRECTORY is the folder name plus /index.html, and TITLE is the page's title element.
        assertEquals(folders[0] + "/index.html", info.get("DIRECTORY"));
        assertEquals("Найз инструкция", info.get("TITLE"));
        // The broadcast set as PARAME_PI was sent once the save ended.
        assertEquals("saved", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(Arrays.asList("Сохранено: Найз. Сайт-Найз инструкция"), notificationTitles());

        // Handing the new id back as the result code fills both site fields and puts INFO_FOR_EDIT
        // into the description, which is then disabled.
        browser.onActivityResult(MainActivity.CODE_SERVICE, id, null);
        assertEquals(site, ((EditText) browser.findViewById(R.id.editSite)).getText().toString());
        assertEquals(folders[0] + "/index.html", ((EditText) browser.findViewById(R.id.editSiteLocal)).getText().toString());
        EditText description = (EditText) browser.findViewById(R.id.editTextCure);
        assertEquals(MainActivity.INFO_FOR_EDIT, description.getText().toString());
        assertFalse(description.isEnabled());
    }

    @Test
    public void aSaveInEditModeUpdatesTheRow() throws Exception {
        startMain();
        int id = addUserDrug(RuntimeEnvironment.getApplication(), "Найз", "|нимесулид|", "Своё");
        // id_redact opens the browser in edit mode for that row.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id_redact", id);
        File custom = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pages");
        // These preferences send the saved folder under the app's files dir instead of
        // DEFAULT_DIR.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_custom_storage_dir", true).putString("custom_storage_dir", custom + "/").commit();

        run(saveFromBrowser(edit, site));

        Cursor rows = MyDatabase.getDb(browser).getPilloWUser();
        // Still one row, because the save updated the edited drug. Its folder went only to the
        // custom directory.
        assertEquals(1, rows.getCount());
        assertEquals(site, MyDatabase.getDb(browser).getOtherInfo(id).get("SITE"));
        assertEquals(1, custom.list().length);
        assertEquals(0, savedFolders().length);
    }

    /**
     * Starts a save held at its image, queues as many more saves as queued, presses the running
     * save's notification action and waits until every task is done.
     */
    private ThreadPoolExecutor pressWhileSaving(int action, int queued) throws Exception {
        // Set before the service starts, so the first save blocks at its image request.
        holdImage = true;
        Intent intent = saveFromBrowser(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), site);
        SaveService service = Robolectric.buildService(SaveService.class, intent).create().startCommand(0, 1).get();
        // Extra start commands with ids 2 and up queue behind the held save on the executor.
        for (int i = 0; i < queued; i++) {
            service.onStartCommand(intent, 0, 2 + i);
        }
        // Proceeds only once the first save is blocked at its image download.
        assertTrue(imageRequested.await(20, TimeUnit.SECONDS));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification running = shadowOf(manager).getAllNotifications().get(0);
        // The action's saved intent is fed to onStartCommand as the system would deliver it. In
        // the tests below, index 0 is cancel and index 1 is cancel all.
        service.onStartCommand(shadowOf(running.actions[action].actionIntent).getSavedIntent(), 0, 9);
        PageSaver saver = ReflectionHelpers.getField(service, "pageSaver");
        // The image stays held until the saver reports cancelled, so the save can't reach its end
        // before the cancel is seen.
        while (!saver.isCancelled()) {
            Thread.sleep(10);
        }
        releaseImage.countDown();
        ThreadPoolExecutor executor = ReflectionHelpers.getField(service, "executor");
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        return executor;
    }

    @Test
    public void theCancelActionStopsTheSaveAndLeavesNoFolder() throws Exception {
        pressWhileSaving(0, 0);

        assertEquals(0, savedFolders().length);
        assertEquals(0, MyDatabase.getDb(browser).getPilloWUser().getCount());
        assertTrue(notificationTitles().isEmpty());
    }

    @Test
    public void theCancelAllActionAlsoDropsTheQueuedSaves() throws Exception {
        ThreadPoolExecutor executor = pressWhileSaving(1, 1);

        // Two tasks were queued but only one completed, the running save, so the queued one was
        // dropped before it ran.
        assertEquals(1, executor.getCompletedTaskCount());
        assertEquals(0, MyDatabase.getDb(browser).getPilloWUser().getCount());
    }

    @Test
    public void anUnreachablePageOrANonHttpUrlEndsInTheFailureNotification() throws Exception {
        // A 404 for the page ends in a failure notification and leaves no folder.
        run(saveFromBrowser(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), site + "missing"));
        assertTrue(notificationTitles().get(0).startsWith("Ошибка сохранения: "));
        assertEquals(0, savedFolders().length);

        // The service is started directly with an ftp address; the failure title carries that
        // address and nothing is saved.
        Intent ftp = new Intent(RuntimeEnvironment.getApplication(), SaveService.class).putExtra(Intent.EXTRA_TEXT, "ftp://127.0.0.1/");
        run(ftp);
        assertTrue(notificationTitles().contains("Ошибка сохранения: URL not valid: ftp://127.0.0.1/"));
        assertEquals(0, MyDatabase.getDb(RuntimeEnvironment.getApplication()).getPilloWUser().getCount());

        Intent closed = saveFromBrowser(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), site);
        ((PendingIntent) closed.getParcelableExtra(MainActivity.PARAME_PI)).cancel();
        // Cancelling the result intent before the run makes delivering the result fail, which the
        // service reports as a toast.
        run(closed);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SaveService Exception"));
    }
}
