/*
 * Drives the notifications of a save. notifySaveStarted builds an ongoing, indeterminate
 * notification with two cancel actions. updateProgress and updateText change that same builder and
 * repost it under one fixed id. notifyFinished or notifyFailure then replace it with a result the
 * user can dismiss. notifySaveStarted must come first, since the update methods use the builder it
 * creates, and every post of the running save shows the queue length as its sub text.
 */
package cc.dratelio.jenerics.browser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The notifications of SaveService: the running save, with its progress and actions to cancel it
 * or it and the queued saves, then its end or its failure.
 */
public class NotificationTools {

    private static final int NOTIFICATION_ID = 1;
    private final Context context;
    private final NotificationManager notificationManager;
    private Notification.Builder builder;
    /**
     * Starts at NOTIFICATION_ID and is raised before each use, so results get ids 2, 3 and so on
     * and never replace the running save or each other.
     */
    private int resultId = NOTIFICATION_ID;

    public NotificationTools(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notifySaveStarted(int waiting) {
        Intent cancelIntent = new Intent(context, SaveService.class).putExtra("USER_CANCELLED", true);
        // The two intents differ only in their extras, which PendingIntent matching ignores. The
        // request codes 0 and 1 keep them apart; with one shared code, FLAG_UPDATE_CURRENT would
        // give both actions the same extras.
        PendingIntent cancel = PendingIntent.getService(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent cancelAllIntent = new Intent(context, SaveService.class).putExtra("USER_CANCELLED_ALL", true);
        PendingIntent cancelAll = PendingIntent.getService(context, 1, cancelAllIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Сохранение сайта")
                .setOngoing(true)
                .setProgress(0, 0, true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отмена", cancel)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отменить все", cancelAll);
        show(waiting);
    }

    public void updateProgress(int current, int max, boolean indeterminate, int waiting) {
        builder.setProgress(max, current, indeterminate);
        show(waiting);
    }

    public void updateText(String title, String text, int waiting) {
        // A null title or text leaves the current one in place.
        if (title != null) {
            builder.setContentTitle(title);
        }
        if (text != null) {
            builder.setContentText(text);
        }
        show(waiting);
    }

    public void notifyFinished(String title, String directory) {
        notifyResult(android.R.drawable.stat_sys_download_done, "Сохранено: " + title, directory);
    }

    public void notifyFailure(String message, String url) {
        notifyResult(android.R.drawable.stat_notify_error, "Ошибка сохранения: " + message, url);
    }

    public void cancelAll() {
        notificationManager.cancelAll();
    }

    private void show(int waiting) {
        builder.setSubText("В очереди: " + waiting);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void notifyResult(int icon, String title, String text) {
        notificationManager.cancel(NOTIFICATION_ID);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(++resultId, notification);
    }
}
