/*
 * Static wrappers for Notification.Builder, NotificationChannel, getColor and the three-argument
 * startForeground. BatteryService calls each of them only inside its matching API-level checks.
 */
package com.beldaro.battery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class BatteryApi {
    public static int getColor(BatteryService service, int resId) {
        return service.getColor(resId);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void startForeground(BatteryService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

}
