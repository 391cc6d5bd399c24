/*
 * A foreground service that listens for battery changes and for power being connected or
 * disconnected. On each event it broadcasts ACTION_APPWIDGET_UPDATE to Battery with every widget
 * id, so the widgets redraw immediately. A static running flag, read and written through
 * synchronized accessors, is checked by startIfStopped, set on the first onStartCommand and
 * cleared in onDestroy. The persistent notification links to the notification settings on O and
 * later, or to the app details page on older versions.
 */
package com.beldaro.battery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class BatteryService extends Service {

    private static final String TAG = BatteryService.class.getName();
    public static final String PERSISTENT_NOTIFICATION_CHANNEL = "persistent_notifications";
    /**
     * Static so that startIfStopped can check it without an instance. Every access goes through
     * the class-synchronized accessors.
     */
    private static boolean isRunning;
    BroadcastReceiver batteryReceiver;

    private static synchronized boolean isRunning() { return isRunning; }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The flag is set only once onStartCommand runs. Two calls made before then can both send
     * start intents, and the check in onStartCommand absorbs the second one.
     */
    public static synchronized void startIfStopped(Context context){
        if(!isRunning())
        {
            Intent intent = new Intent(context, BatteryService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Starting with API 26 (O), to start a foreground service that is not yet running,
                // we must call startForegroundService explicitly
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    private static synchronized void setIsRunning(boolean newValue) { isRunning = newValue; }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A repeated start returns early, so only one receiver is ever registered and the
        // notification is built only once.
        if(isRunning())
            return START_STICKY; // already running

        setIsRunning(true);
        // On O and later the channel has to exist before the foreground notification below is
        // posted to it.
        createNotificationChannel(getApplicationContext());

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent updateIntent = new Intent(context.getApplicationContext(), Battery.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Collects the ids of every placed Battery widget, and this broadcast delivers
                // them to Battery.onUpdate.
                int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, Battery.class));
                appWidgetManager.notifyAppWidgetViewDataChanged(ids, android.R.id.list);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(updateIntent);
            }
        };
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        try {
            // A registration failure is swallowed; the service still goes to the foreground
            // without live updates.
            registerReceiver(batteryReceiver, batteryFilter);
        }
        catch (Exception ex) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the click handler for the alert
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            // Create the persistent notification for the foreground service
            Notification notification = BatteryApi.createBuilder(this, PERSISTENT_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.notification_title))
                    .setContentText(getString(R.string.notification_message))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_notification_ring)
                    .setColor(BatteryApi.getColor(this, R.color.ring_blue))
                    .build();

            // Android 14 / API 34 / Upside Down Cake requires a foreground service type
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 the three-argument overload is used, with the special-use service
                // type.
                BatteryApi.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }
            else {
                // Both branches use notification id 1, so the same notification slot is always
                // used.
                startForeground(1, notification);
            }
        }
        else {
            // Send the user to the app settings page
            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            settingsIntent.setData(uri);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);

            // Create the persistent notification for the foreground service
            Notification notification = new NotificationCompat.Builder(this, PERSISTENT_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.notification_title))
                    .setContentText(getString(R.string.notification_message))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_notification_ring)
                    .setColor(ContextCompat.getColor(this, R.color.ring_blue))
                    .build();

            startForeground(1, notification);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared first, so a later startIfStopped can start the service again.
        setIsRunning(false);

        try {
            // Exceptions are ignored here, which covers the case where registration failed in
            // onStartCommand.
            unregisterReceiver(batteryReceiver);
        }
        catch (Exception ex) {}

        // Passing true also removes the persistent notification.
        stopForeground(true);
    }

    /**
     * Creates the low-importance channel that the foreground notification posts to. Below O it
     * does nothing.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notification_channel_name);
            String description = context.getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = BatteryApi.createNotificationChannel(PERSISTENT_NOTIFICATION_CHANNEL, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
