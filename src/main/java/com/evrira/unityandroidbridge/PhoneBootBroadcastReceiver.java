/*
 * Re-arms saved notifications after a reboot or an app update, since alarms set through
 * AlarmManager do not survive those events. It reads each type's saved settings from
 * "notification_schedule_preferences" and calls NotificationHandler.scheduleNotification with
 * isFromUnity=false and the receiver's context, so the stored time is used as an absolute time.
 */
package com.evrira.unityandroidbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PhoneBootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only boot-completed and package-replaced broadcasts are handled; any other action is
        // ignored.
        if (action != null && context != null && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("notification_schedule_preferences", Context.MODE_PRIVATE);
        	if (sharedPreferences != null) {

				String[] notificationTypes = NotificationHandler.NOTIFICATION_TYPES;
				if (sharedPreferences.contains("notification_types")) {
					notificationTypes = sharedPreferences.getString("notification_types", "").split(NotificationHandler.split);
				}

				for (String notificationType : notificationTypes) {
					int localNotificationId = sharedPreferences.getInt(notificationType + NotificationHandler._LOCAL_NOTIFICATION_ID, -1);
					long scheduleAt = sharedPreferences.getLong(notificationType + NotificationHandler._SCHEDULE_AT, 0);
					// A type is skipped if it was cancelled (id reset to -1) or if its saved time
					// has already passed. Those notifications are dropped, not shown late.
					if (localNotificationId != -1 && System.currentTimeMillis() < scheduleAt) {
						String title = sharedPreferences.getString(notificationType + NotificationHandler._TITLE, "");
						String message = sharedPreferences.getString(notificationType + NotificationHandler._MESSAGE, "");
						String tickerText = sharedPreferences.getString(notificationType + NotificationHandler._TICKER_TEXT, "");
						boolean vibrate = sharedPreferences.getBoolean(notificationType + NotificationHandler._VIBRATE, false);
						boolean makeSound = sharedPreferences.getBoolean(notificationType + NotificationHandler._MAKE_SOUND, true);
						String largeIconResource = sharedPreferences.getString(notificationType + NotificationHandler._LARGE_ICON_RESOURCE, "");
						String smallIconResource = sharedPreferences.getString(notificationType + NotificationHandler._SMALL_ICON_RESOURCE, "");
						String prefabPath = sharedPreferences.getString(notificationType + NotificationHandler._PREFAB_PATH, "");
						String notificationRef = sharedPreferences.getString(notificationType + NotificationHandler._NOTIFICATION_REF, "");
						// The fallback defaults here match the defaults in
						// NotificationHandler.onReceive, so a missing key behaves the same after
						// restore.
						String channel = sharedPreferences.getString(notificationType + NotificationHandler._CHANNEL_ID, NotificationHandler.CHANNEL_GENERAL);
						String bigPictureResource = sharedPreferences.getString(notificationType + NotificationHandler._BIG_PICTURE_RESOURCE, "");

						// isFromUnity=false leaves scheduleAt unchanged and skips saving
						// preferences and creating channels. It also uses the receiver's context
						// instead of a Unity activity, which may not exist yet after boot.
						NotificationHandler.scheduleNotification(
								localNotificationId,
								scheduleAt,
								notificationType,
								notificationRef,
								title,
								message,
								tickerText,
								largeIconResource,
								smallIconResource,
								bigPictureResource,
								prefabPath,
								vibrate,
								makeSound,
								channel,
								false,
								context);
					}
				}
			}
		}
    }
}
