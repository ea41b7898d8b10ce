/*
 * Schedules two notifications, cancels the second, fires whatever alarm is left, then prints each
 * posted notification and the data a tap would hand the game. The output shows which alarm
 * survived the cancel and how long was left on it. It also shows each posted notification's title,
 * text, channel and small-icon name, and the JSON stored in its tap intent.
 */
package com.evrira.unityandroidbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// The start: plays Unity's part under Robolectric, the Android host. It launches the game's
// activity and calls NotificationHandler as a game's C# script would; it asserts nothing.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity game = Robolectric.setupActivity(EvriraUnityPlayerActivity.class);
        String refilled = NotificationHandler.NOTIFICATION_TYPES[0];
        String reminder = NotificationHandler.NOTIFICATION_TYPES[1];
        // Empty icon names leave the icon choice to the library, and this one fires after 60 s on
        // the general channel.
        NotificationHandler.scheduleNotification(1, 60000, refilled, "gym-1", "Gym slots refilled", "Your gym is ready to train",
                "Gym ready", "", "", "", "Prefabs/GymPopup", true, true, NotificationHandler.CHANNEL_GENERAL);
        // Due in one hour on the reward channel, with the first flag false, but it is cancelled
        // before any alarm fires.
        NotificationHandler.scheduleNotification(2, 3600000, reminder, "gym-2", "Gym reminder", "Your slots are still waiting",
                "Gym reminder", "", "", "", "Prefabs/GymPopup", false, true, NotificationHandler.CHANNEL_REWARD);
        // The ref, type and id all match what was scheduled, so only notification 1's alarm
        // remains.
        NotificationHandler.cancelScheduledNotification("gym-2", reminder, 2);

        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("alarm left: notification " + shadowOf(alarm.operation).getRequestCode()
                    + " in " + (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000 + " s");
            alarms.fireAlarm(alarm);
        }
        // Fired alarms only queue their broadcasts, so the looper must run before anything is
        // posted.
        shadowOf(Looper.getMainLooper()).idle();

        for (StatusBarNotification posted : game.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("posted: id " + posted.getId()
                    + ", title " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + ", text " + notification.extras.getString(Notification.EXTRA_TEXT)
                    + ", channel " + notification.getChannelId()
                    + ", small icon " + game.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
            System.out.println("tap hands the game: "
                    + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("push_notification_data"));
        }
    }
}
