/*
 * Creates the app's notification channels and drives the ongoing service notification (id 1) from
 * the recording setting, the collection mode and the current warnings, plus one-off push
 * notifications (id 3). updateType maps that state to a NotificationType, stores it in lastType
 * and reports whether it changed; buildNotification turns a type into a notification, or null for
 * types with no visible form. showNotification reuses an id-1 notification already posted where
 * the platform can list them, otherwise computes one and posts it. refresh reposts or cancels the
 * notification only when the type changes, so repeated calls with the same state do nothing.
 */
package com.selrovio.barometer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.selrovio.utils.ARLabsApp;

import java.util.EnumSet;

public class NotificationCenter {

    /**
     * Possible states of the service notification; isVisible marks the two states that refresh
     * posts, while the others make refresh cancel it.
     */
    private enum NotificationType {
        UNKNOWN,
        NONE,
        SIMPLE,
        WARNING_NOT_ACCURATE,
        WARNING_NO_PRESSURE;

        boolean isVisible() {
            return this == SIMPLE || this == WARNING_NO_PRESSURE;
        }
    };

    /**
     * Starts as UNKNOWN, which updateType never produces, so the first updateType call always
     * reports a change.
     */
    NotificationType lastType = NotificationType.UNKNOWN;

    NotificationManager manager;

    NotificationCenter() {
        manager = (NotificationManager)ARLabsApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; on older versions the channel ids given to the builders
        // have no effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Resources resources = BarometerApp.getInstance().getResources();
            NotificationManager nm = ARLabsApp.getAppContext().getSystemService(NotificationManager.class);

            // create channel for notifications from the service
            String name = resources.getString(R.string.notification_channel_service);
            NotificationChannel ch = new NotificationChannel("Channel_Barometer", name, NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(name);
            ch.setShowBadge(false);
            // The service channel is silent, so reposting the ongoing notification makes no sound.
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);

            // create channel for notifications coming from FCM
            name = resources.getString(R.string.notification_channel_fcm);
            // The push channel keeps the default sound and shows a badge.
            ch = new NotificationChannel("Channel_FCM", name, NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(name);
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);

            // create channel for notifications from CSV exporter
            name = resources.getString(R.string.notification_channel_csv);
            ch = new NotificationChannel("Channel_ExportedCSV", name, NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(name);
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
        }
    }

    void onModeChanged(BarometerService.Mode mode, boolean mode_changed, boolean recording) {
    }

    /**
     * Computes the notification type from the settings, the mode and the current warnings.
     * @param mode the current service mode
     * @return true if the notification type has changed
     */
    boolean updateType(BarometerService.Mode mode) {
        // Example: recording on, collecting, and a warning that is both critical and barometric
        // gives WARNING_NO_PRESSURE; only non-critical or non-barometric warnings give
        // WARNING_NOT_ACCURATE; recording off or not collecting gives NONE.
        NotificationType type = NotificationType.UNKNOWN;
        if (Settings.getInstance().isRecording()) {
            if(mode.isCollecting()) {
                Status state = Status.get();
                if(state.mWarnings.isEmpty()) {
                    type = NotificationType.SIMPLE;
                } else {
                    // keep only the critical warnings which are present and related to the barometer
                    EnumSet<Status.Warning> s = Status.Warning.getCriticalWarnings();
                    // Intersecting the critical set with the present warnings and then with the
                    // barometric set leaves only the warnings that decide between the two warning
                    // types.
                    s.retainAll(state.mWarnings);
                    s.retainAll(Status.Warning.getBarometricWarnings());
                    if(s.isEmpty()) {
                        // some warning, but none of the critical barometric ones
                        type = NotificationType.WARNING_NOT_ACCURATE;
                    } else {
                        type = NotificationType.WARNING_NO_PRESSURE;
                    }
                }
            } else {
                type = NotificationType.NONE;
            }
        } else {
            type = NotificationType.NONE;
        }

        // This change flag is what lets refresh skip reposting when the state has not moved.
        boolean ret = type != lastType;
        lastType = type;
        return ret;
    }

    Notification buildNotification(NotificationType type) {
        Notification not = null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ARLabsApp.getAppContext(), "Channel_Barometer");
        BarometerApp app = BarometerApp.getInstance();
        Resources resources = app.getResources();
        switch (type) {
            case SIMPLE:
                builder.setSmallIcon(R.drawable.ic_action_barometer);
                builder.setContentTitle(resources.getString(R.string.app_name));
                builder.setContentText(resources.getString(R.string.notification_recording));
                break;
            case WARNING_NOT_ACCURATE:
                builder.setSmallIcon(R.drawable.ic_action_barometer);
                builder.setContentTitle(resources.getString(R.string.app_name));
                break;
            case WARNING_NO_PRESSURE:
                builder.setSmallIcon(R.drawable.ic_action_barometer);
                builder.setContentTitle(resources.getString(R.string.app_name));
                builder.setTicker(resources.getString(R.string.notification_warning));
                builder.setContentText(resources.getString(R.string.notification_warning));
                builder.setLights(0xFFFF0000, 100, 20000); // red led on for 100ms, off for 20 seconds
                break;
            case NONE:
            case UNKNOWN:
            default:
                // NONE and UNKNOWN produce no notification and return null.
                return not;
        }

        builder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so the user cannot swipe it away.
        builder.setOngoing(true);
        builder.setColor(ContextCompat.getColor(app, R.color.color_primary));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setShowWhen(true);

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setComponent(new ComponentName(app.getApplicationContext(), MainActivity.class));
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens MainActivity with the same action and category as a
        // launcher start.
        PendingIntent contentIntent = PendingIntent.getActivity(app, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        not = builder.build();

        return not;
    }

    public Notification showNotification(BarometerService.Mode mode) {
        Notification not = null;

        // check if a service notification is already shown by the system
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getActiveNotifications requires API 23; on older versions the notification is always
            // rebuilt and reposted.
            for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                if (sbn.getId() == 1) {
                    not = sbn.getNotification();
                    return not;
                }
            }
        }
        // no notification shown, we have to compute it
        // update the type based on the mode
        updateType(mode);
        // show the notification
        not = buildNotification(lastType.isVisible() ? lastType : NotificationType.SIMPLE);
        manager.notify(1, not);

        return not;
    }

    public void refresh(BarometerService.Mode mode) {
        // Does nothing while the type is unchanged; otherwise it posts the new visible type or
        // cancels id 1, e.g. when recording stops and the type becomes NONE.
        if(updateType(mode)) {
            if(lastType.isVisible()) {
                manager.notify(1, buildNotification(lastType));
            } else {
                manager.cancel(1);
            }
        }
    }

    /**
     * Always posts with id 3, so a new push replaces the previous push notification instead of
     * stacking; it is removed when tapped.
     */
    static void showFcmNotification(String title, String text) {
        BarometerApp app = BarometerApp.getInstance();

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setComponent(new ComponentName(app.getApplicationContext(), MainActivity.class));
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(app, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(app.getApplicationContext(), "Channel_FCM")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_action_barometer)
                .setColor(ContextCompat.getColor(app, R.color.color_primary))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager)ARLabsApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(3, notification);
    }
}
