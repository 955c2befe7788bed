/*
 * Runs page saves for started commands one at a time in the background, reporting progress through
 * notifications and recording each finished page in the database. onStartCommand either cancels
 * work or checks the URL and queues a PageSaveTask on a one-thread executor. Each task drives the
 * shared PageSaver, whose events come back through PageSaveEventCallback to update the
 * notification. On success the task renames the download folder after the given title, adds or
 * updates the database record, and sends the record id through the caller's PendingIntent.
 * Cancelled, finished and crashed tasks call stopService, which stops the service only when
 * nothing is queued.
 */
package cc.dratelio.jenerics.browser;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import cc.dratelio.jenerics.DebagClass;
import cc.dratelio.jenerics.MyDatabase;
import cc.dratelio.jenerics.R;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SaveService extends Service {

    /**
     * Overwritten by each command, but each task keeps its own copy, so a later command does not
     * change the title of a task that is already queued.
     */
    String titleCure;
    private final String TAG = "SaveService";
    private NotificationTools notificationTools;
    private PageSaver pageSaver;
    private SharedPreferences sharedPreferences;
    private ThreadPoolExecutor executor;
    /**
     * Written on the main thread in onStartCommand and read by worker tasks in stopService, hence
     * volatile.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        // One core thread, one maximum thread and an unbounded queue, so saves run one after
        // another in arrival order and only one task uses the shared PageSaver at a time; the idle
        // timeout does not apply to the core thread.
        executor = new ThreadPoolExecutor(1, 1,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        pageSaver = new PageSaver(new PageSaveEventCallback());

notificationTools = new NotificationTools(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;

        // A cancel-all also drops every waiting task, and either cancel flag stops the task that
        // is currently running.
        if (intent.getBooleanExtra("USER_CANCELLED", false) || intent.getBooleanExtra("USER_CANCELLED_ALL", false)) {
            if (intent.getBooleanExtra("USER_CANCELLED_ALL", false)) {
                executor.getQueue().clear();
            }
            Log.w(TAG, "Cancelled");
            // pageSaver.cancel runs on its own short-lived thread instead of the main thread that
            // delivers commands.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pageSaver.cancel();
                }
            }).start();
        } else {

            int regim = intent.getIntExtra("regim", 0);
            String pageUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
            titleCure = intent.getStringExtra("title");
            PendingIntent pi = intent.getParcelableExtra("parampi");

            // Only URLs starting with "http" are queued, which also admits https; anything else
            // only produces a failure notification.
            if (pageUrl != null && pageUrl.startsWith("http")) {

                executor.submit(new PageSaveTask(pageUrl, pi, titleCure, regim));
            } else if (pageUrl == null) {
                notificationTools.notifyFailure("URL null, this is probably a bug", null);
            } else {
                notificationTools.notifyFailure("URL not valid: " + pageUrl, null);
            }
        }
        // If the process is killed, the system does not restart the service to redeliver these
        // commands.
        return START_NOT_STICKY;
    }

    /**
     * The running task is not in the queue, so when a finishing task calls this, the service stops
     * only if no other task is waiting, and no command came after the last one seen.
     */
    private void stopService() {
        if (executor.getQueue().isEmpty()) {
            this.stopSelf(lastStartId);
        }
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed");
        // shutdown refuses new submissions but lets the running task and any queued tasks finish.
        executor.shutdown();
    }
    private class PageSaveTask implements Runnable {

        private final String pageUrl;
        private String destinationDirectory;
        private PendingIntent pi;
        private String titleCure;
        private int regim;
        private String directoryFile;

        public PageSaveTask(String pageUrl, PendingIntent pi, String title, int regim) {
            this.pageUrl = pageUrl;
            // The destination is read from preferences when the command arrives, not when the task
            // later runs.
            destinationDirectory = DirectoryHelper.getDestinationDirectory(sharedPreferences);
            this.pi = pi;
            this.titleCure = title;
            this.regim = regim;
        }

        @Override
        public void run() {
            try {
                // The saver is shared by all tasks, so state left by an earlier page, possibly a
                // cancelled one, is cleared first.
                pageSaver.resetState();

                notificationTools.notifySaveStarted(executor.getQueue().size());
                // Falls back to the second entry of the user-agent preference array when no value
                // is stored.
                pageSaver.getOptions().setUserAgent(sharedPreferences.getString(
                        "user_agent", getResources().getStringArray(R.array.entryvalues_list_preference)[1]));

                boolean success = pageSaver.getPage(
                        pageUrl,
                        destinationDirectory,
                        "index.html"
                );

                // Partial downloads are deleted on cancel or failure, but only the cancelled case
                // clears notifications and tries to stop the service.
                if (pageSaver.isCancelled() || !success) {

                    DirectoryHelper.deleteDirectory(new File(destinationDirectory));
                    if (pageSaver.isCancelled()) {
                        Log.e(TAG, "Stopping Service, " + "(Cancelled)"
                                + ". Deleting files in: " + destinationDirectory + ", from: " + pageUrl);
                        notificationTools.cancelAll();
                        stopService();
                    } else if (!success) {
                        Log.e(TAG, "Failed"
                                + ". Deleting files in: " + destinationDirectory + ", from: " + pageUrl);
                    }

                } else {
                    notificationTools.updateText(null, "Finishing...", executor.getQueue().size());

                    File oldSavedPageDirectory = new File(destinationDirectory);

                    // getNewDirectoryPath also sets directoryFile, which the database calls below
                    // depend on, so it must run before them.
                    File newSavedPageDirectory = new File(getNewDirectoryPath(titleCure, oldSavedPageDirectory.getPath()));
                    DebagClass.mLog("oldSavedir=" + oldSavedPageDirectory.getPath() + "|newsavadir=" + newSavedPageDirectory.getPath());
                    oldSavedPageDirectory.renameTo(newSavedPageDirectory);
                    DebagClass.mLog("oldSavedir2=" + oldSavedPageDirectory.getPath() + "|newsavadir2=" + newSavedPageDirectory.getPath());
                    // regim 0 adds a new record, any other value is the id of the record to update
                    int intResult;
                    if (regim == MainActivity.REGIM_ADD) {
                        intResult = MyDatabase.getDb(SaveService.this).addToDatabase(directoryFile + File.separator, pageSaver.getPageTitle(), pageUrl, titleCure);
                    } else {
                        intResult = regim;
                        MyDatabase.getDb(SaveService.this).updateToDatabase(directoryFile + File.separator, pageSaver.getPageTitle(), pageUrl, titleCure, regim);
                    }
                    stopService();
                    notificationTools.notifyFinished(titleCure + ". Сайт-" + pageSaver.getPageTitle(), newSavedPageDirectory.getPath());
                    // The caller receives the record id, new or updated, as the PendingIntent's
                    // result code.
                    pi.send(intResult);

                }
            } catch (final Exception e) {
                // The task runs on the executor thread, so the toast is posted to the main looper
                // to be shown there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SaveService.this, "SaveService Exception: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
                stopService();
            }
        }

        private String getNewDirectoryPath(String title, String oldDirectoryPath) {
            // Characters outside letters, digits and a few marks become underscores, and then a
            // unique suffix is appended; for example, "My page!" gives "My_page_" followed by "_"
            // and the suffix.
            directoryFile = title.replaceAll("[^а-яА-Яa-zA-Z0-9-_\\.]", "_") + "_" + DirectoryHelper.createUniqueFilename();
            File f = new File(oldDirectoryPath);
            // The renamed folder sits beside the old one under the same parent, and the path ends
            // with a separator.
            return f.getParentFile().getAbsolutePath() + File.separator + directoryFile + File.separator;
        }


    }

    /**
     * Turns PageSaver events into notification updates and log lines; each notification update
     * carries the number of tasks still waiting.
     */
    private class PageSaveEventCallback implements EventCallback {

        @Override
        public void onFatalError(Throwable t, String pageUrl) {
            Log.e("PageSaverService", t.getMessage(), t);
            // A fatal error stops the service if nothing else is queued, and then the failure is
            // shown.
            stopService();
            notificationTools.notifyFailure(t.getMessage(), pageUrl);
        }

        @Override
        public void onProgressChanged(int current, int max, boolean indeterminate) {
            notificationTools.updateProgress(current, max, indeterminate, executor.getQueue().size());
        }

        @Override
        public void onProgressMessage(String message) {
            notificationTools.updateText(null, message, executor.getQueue().size());
        }

        @Override
        public void onPageTitleAvailable(String title) {
            notificationTools.updateText(title, null, executor.getQueue().size());
        }

        @Override
        public void onLogMessage(String message) {
            Log.d("PageSaverService", message);
        }

        @Override
        public void onError(Throwable t) {
            Log.e("PageSaverService", t.getMessage(), t);
        }

        @Override
        public void onError(String message) {
            Log.e(TAG, message);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started; binding is not supported.
        return null;
    }
}
