/*
 * Robolectric tests that call NotificationHandler's static methods the way a game would, then
 * check three results: the saved preferences, the alarms recorded by the alarm manager shadow, and
 * the notifications that get posted. startGame runs before each test and launches a fresh game
 * activity. schedule fills every text field from the id, so each assertion can predict its value.
 * fireAll delivers every pending alarm and lets the main looper run, which is what turns an alarm
 * into a posted notification. restart clears the alarms and sends a system broadcast, so a test
 * can see which alarms are set again from the saved data alone.
 */
package com.evrira.unityandroidbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {
    /**
     * Both types are read from the handler's own list by index, so these tests follow whatever
     * strings sit at positions 0 and 1.
     */
    static final String GYM = NotificationHandler.NOTIFICATION_TYPES[0];
    static final String REMINDER = NotificationHandler.NOTIFICATION_TYPES[1];

    /**
     * These four fields are reset by startGame before every test method, so no test sees another
     * test's alarms or preferences.
     */
    Activity game;
    ShadowAlarmManager alarms;
    NotificationManager notifications;
    SharedPreferences saved;

    @Before
    public void startGame() {
        // setupActivity runs onCreate, which sets UnityPlayer.currentActivity to this activity
        // before any test calls the handler's static methods.
        game = Robolectric.setupActivity(EvriraUnityPlayerActivity.class);
        alarms = shadowOf(game.getSystemService(AlarmManager.class));
        notifications = game.getSystemService(NotificationManager.class);
        // The file name must match the one the handler writes to, because the tests read its keys
        // directly to check what was saved.
        saved = game.getSharedPreferences("notification_schedule_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Every text is derived from the id. For id 7 the ref is "ref7", the title "Title 7", the
     * ticker "Ticker 7" and the prefab "Prefabs/Popup7". The large icon and picture are always
     * push_notification_icon, and both flags are always true.
     */
    static void schedule(int id, long delay, String type, String smallIcon, String channel) {
        NotificationHandler.scheduleNotification(id, delay, type, "ref" + id, "Title " + id, "Message " + id, "Ticker " + id,
                "push_notification_icon", smallIcon, "push_notification_icon", "Prefabs/Popup" + id, true, true, channel);
    }

    /**
     * fireAll sends each alarm's PendingIntent. The broadcast is only queued on the main looper,
     * so without the idle no notification would be posted yet.
     */
    void fireAll() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getIdentifier returns 0 when no drawable has this name, which is why one test first asserts
     * the value is non-zero.
     */
    int iconId() {
        return game.getResources().getIdentifier("push_notification_icon", "drawable", game.getPackageName());
    }

    @Test
    public void scheduleSavesTheNotificationAndSetsAnExactWakeUpAlarm() {
        // The exact-alarm grant is static shadow state, so each test that depends on it sets it
        // explicitly.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long before = System.currentTimeMillis();
        schedule(7, 60000, GYM, "", "reward");

        List<NotificationChannel> channels = shadowOf(notifications).getNotificationChannels();
        // Scheduling one notification is enough to leave four channels registered, one of which is
        // "chest".
        assertEquals(4, channels.size());
        assertEquals("Chest related notifications", notifications.getNotificationChannel("chest").getDescription());
        // The delay is relative, but the saved time is absolute. With a delay of 60000 the saved
        // time must lie between before + 60000 and now + 60000.
        long at = saved.getLong(GYM + NotificationHandler._SCHEDULE_AT, 0);
        assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);
        assertEquals(7, saved.getInt(GYM + NotificationHandler._LOCAL_NOTIFICATION_ID, -1));
        assertEquals("Title 7", saved.getString(GYM + NotificationHandler._TITLE, null));
        assertEquals("ref7", saved.getString(GYM + NotificationHandler._NOTIFICATION_REF, null));
        assertEquals("reward", saved.getString(GYM + NotificationHandler._CHANNEL_ID, null));
        // The type list stores each type behind a separator, so a single scheduled type reads as
        // split + GYM.
        assertEquals(NotificationHandler.split + GYM, saved.getString("notification_types", null));

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm fires at exactly the saved epoch time, which is what lets a reboot restore the
        // same moment.
        assertEquals(at, alarm.triggerAtTime);
        assertTrue(alarm.allowWhileIdle);
        // Android 12 and later refuse a PendingIntent that names neither mutability flag
        assertTrue(shadowOf(alarm.operation).isImmutable());
        // The alarm's intent targets NotificationHandler itself as the receiver, so firing it runs
        // the handler's onReceive.
        assertEquals(NotificationHandler.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutTheExactAlarmGrantScheduleSetsAPlainAlarm() {
        // Android 14 denies exact alarms by default to games targeting 13 or later; asking anyway throws
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // With the grant denied, the test still expects exactly one alarm, but this time without
        // allowWhileIdle.
        schedule(7, 60000, GYM, "", "");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertFalse(alarms.peekNextScheduledAlarm().allowWhileIdle);
    }

    @Test
    public void firedAlarmPostsTheNotification() {
        // Here the small icon is named explicitly and exists, and the channel is "league" rather
        // than the default.
        schedule(7, 60000, GYM, "push_notification_icon", "league");
        fireAll();

        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Title 7", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message 7", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker 7", notification.tickerText.toString());
        assertEquals("league", notification.getChannelId());
        assertEquals(iconId(), notification.getSmallIcon().getResId());
        // The vibration pattern must be exactly one entry of 1000 ms.
        assertTrue(Arrays.equals(new long[] {1000}, notification.vibrate));
        assertNotNull(notification.sound);
    }

    @Test
    public void notificationsWithoutAKnownSmallIconGetTheLibraryIconAndNamedPicturesAreSet() {
        // This guard stops the icon comparisons below from passing trivially with 0 == 0.
        assertTrue(iconId() != 0);
        schedule(1, 60000, GYM, "", "");
        // An empty icon name and an unknown icon name must both fall back to the same library
        // icon.
        schedule(2, 60000, REMINDER, "no_such_icon", "");
        fireAll();

        for (int id : new int[] {1, 2}) {
            Notification notification = shadowOf(notifications).getNotification(id);
            assertEquals(iconId(), notification.getSmallIcon().getResId());
            // The large icon and the big picture both come from the drawable named
            // push_notification_icon.
            assertNotNull(notification.getLargeIcon());
            assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        }
    }

    @Test
    public void tappingANotificationOpensTheGameWithThatNotificationsData() throws Exception {
        schedule(12, 60000, GYM, "", "");
        // A second notification is posted so the test can prove that tapping 12 carries 12's data
        // and not the data of the latest one, 13.
        schedule(13, 60000, REMINDER, "", "");
        fireAll();

        assertTrue(shadowOf(shadowOf(notifications).getNotification(12).contentIntent).isImmutable());
        // Robolectric records the started activity instead of launching it; the next line reads
        // that recorded intent.
        shadowOf(notifications).getNotification(12).contentIntent.send();
        Intent started = shadowOf(game.getApplication()).getNextStartedActivity();
        // Building a real activity from the recorded intent reads the extras as the game would see
        // them after the tap.
        Activity opened = Robolectric.buildActivity(EvriraUnityPlayerActivity.class, started).setup().get();

        Intent intent = opened.getIntent();
        // Every value arrives as a string: the id is "12" and the local flag is "True" with a
        // capital T.
        assertEquals("12", intent.getStringExtra(NotificationHandler.BUNDLE_NOTIFICATION_ID));
        assertEquals("True", intent.getStringExtra(NotificationHandler.BUNDLE_IS_LOCAL_NOTIFICATION));
        assertEquals("Prefabs/Popup12", intent.getStringExtra(NotificationHandler.BUNDLE_PREFAB_PATH));
        assertEquals(GYM, intent.getStringExtra(NotificationHandler.BUNDLE_NOTIFICATION_TYPE));
        assertEquals("ref12", intent.getStringExtra(NotificationHandler.BUNDLE_NOTIFICATION_REF));
        // The same five values are repeated as one JSON object under push_notification_data.
        JSONObject data = new JSONObject(intent.getStringExtra("push_notification_data"));
        assertEquals("12", data.getString("notification_id"));
        assertEquals("True", data.getString("is_local_notification"));
        assertEquals("Prefabs/Popup12", data.getString("prefab_path"));
        assertEquals(GYM, data.getString("type"));
        assertEquals("ref12", data.getString("notification_ref"));
    }

    @Test
    public void createNotificationChannelFromTheGame() {
        NotificationHandler.createNotificationChannel("events", "Events", "Event notifications");

        NotificationChannel channel = notifications.getNotificationChannel("events");
        assertEquals("Events", channel.getName());
        assertEquals("Event notifications", channel.getDescription());
    }

    @Test
    public void cancelOnlyWhenTheIdIsTheSavedOne() {
        schedule(7, 60000, GYM, "", "");

        // Id 8 does not match the saved id 7, so nothing changes: the alarm stays and the saved id
        // stays 7.
        NotificationHandler.cancelScheduledNotification("ref7", GYM, 8);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(7, saved.getInt(GYM + NotificationHandler._LOCAL_NOTIFICATION_ID, 0));

        // With a matching id the alarm is removed and the saved id becomes -1.
        NotificationHandler.cancelScheduledNotification("ref7", GYM, 7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(-1, saved.getInt(GYM + NotificationHandler._LOCAL_NOTIFICATION_ID, 0));
    }

    @Test
    public void cancelEveryScheduledNotification() {
        // One type comes from the handler's list and one is free-form; both must be cancelled
        // through the recorded type list.
        schedule(7, 60000, "CHEST_READY", "", "");
        schedule(8, 60000, REMINDER, "", "");

        NotificationHandler.cancelScheduledNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelEveryScheduledNotificationFallsBackToTheKnownTypes() {
        schedule(7, 60000, GYM, "", "");
        schedule(8, 60000, REMINDER, "", "");
        // commit writes synchronously, so the type list is already gone and the handler has to
        // fall back to NOTIFICATION_TYPES.
        saved.edit().remove("notification_types").commit();

        NotificationHandler.cancelScheduledNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void emptyChannelIsGeneralAndATypeIsRecordedOnce() {
        schedule(7, 60000, REMINDER, "", "");
        schedule(8, 60000, GYM, "", "");
        // Scheduling GYM twice must not record the type twice. Ids 8 and 9 share one saved slot,
        // and 9, the later one, wins.
        schedule(9, 60000, GYM, "", "");
        fireAll();

        assertEquals("general", saved.getString(GYM + NotificationHandler._CHANNEL_ID, null));
        assertEquals("general", shadowOf(notifications).getNotification(9).getChannelId());
        // String.split takes the separator as a regex. The leading separator yields an empty first
        // element, which frequency simply ignores.
        List<String> types = Arrays.asList(saved.getString("notification_types", "").split(NotificationHandler.split));
        assertEquals(1, Collections.frequency(types, GYM));
        assertEquals(1, Collections.frequency(types, REMINDER));
    }

    @Test
    public void intentWithoutAnIdPostsNothing() {
        // The intent carries a title but no id extra, and the test expects that nothing is posted.
        new NotificationHandler().onReceive(game, new Intent(game, NotificationHandler.class).putExtra(NotificationHandler._TITLE, "Title"));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * cancelAll removes every alarm, as a reboot would. Whatever alarms exist after the broadcast
     * has run were set again from the saved preferences alone.
     */
    List<ScheduledAlarm> restart(String action) {
        game.getSystemService(AlarmManager.class).cancelAll();
        game.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return alarms.getScheduledAlarms();
    }

    @Test
    public void rebootSchedulesTheSavedNotificationAgain() {
        schedule(7, 60000, GYM, "", "chest");
        long at = alarms.peekNextScheduledAlarm().triggerAtTime;

        List<ScheduledAlarm> again = restart(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, again.size());
        // The restored alarm keeps the original trigger time instead of recomputing a new one from
        // the current time.
        assertEquals(at, again.get(0).triggerAtTime);
        fireAll();
        assertEquals("Title 7", shadowOf(notifications).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("chest", shadowOf(notifications).getNotification(7).getChannelId());
    }

    @Test
    public void updateSkipsPassedAndCancelledNotifications() {
        // Of the three, 7 is already in the past (delay -1000) and 8 is cancelled, so 9 should be
        // the only alarm set again.
        schedule(7, -1000, GYM, "", "");
        schedule(8, 60000, REMINDER, "", "");
        schedule(9, 60000, "CHEST_READY", "", "");
        NotificationHandler.cancelScheduledNotification("ref8", REMINDER, 8);

        List<ScheduledAlarm> again = restart(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(1, again.size());
        // The PendingIntent's request code is the notification id, so 9 here identifies the
        // surviving alarm.
        assertEquals(9, shadowOf(again.get(0).operation).getRequestCode());
    }
}
