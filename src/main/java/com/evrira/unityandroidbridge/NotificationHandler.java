/*
 * Schedules local notifications through AlarmManager, receives the resulting broadcasts, and posts
 * them as system notifications that open the Unity player activity. scheduleNotification packs
 * every display setting into extras on a broadcast Intent aimed at this receiver. When the call
 * comes from Unity, it also saves those settings in the "notification_schedule_preferences"
 * SharedPreferences, keyed by notification type, so that the boot receiver can re-arm them.
 * onReceive reads the same extras back, builds the notification and attaches a PendingIntent
 * carrying the ids and type for the game. The cancel methods use that saved state to decide which
 * alarms to remove.
 */
package com.evrira.unityandroidbridge;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Set;

/**
 * Acts both as the alarm target (onReceive) and as a static API that Unity calls. The Intent
 * extras and the saved preferences share one set of key constants, so each key must mean the same
 * thing in both places.
 */
public class NotificationHandler extends BroadcastReceiver {


    /**
     * Channel ids registered on each Unity-originated schedule call. A missing or empty channel
     * always falls back to CHANNEL_GENERAL.
     */
    public static final String CHANNEL_GENERAL = "general";
    public static final String CHANNEL_REWARD = "reward";
    public static final String CHANNEL_LEAGUE = "league";
    public static final String CHANNEL_CHEST = "chest";

    /**
     * These keys serve as Intent extra names and also as suffixes of SharedPreferences keys. In
     * preferences they follow the notification type, e.g. type "GYM_SLOTS_REFILLED" stores its id
     * under "GYM_SLOTS_REFILLED_local_notification_id".
     */
    public static final String _LOCAL_NOTIFICATION_ID = "_local_notification_id";
    public static final String _TITLE = "_title";
    public static final String _MESSAGE = "_message";
    public static final String _TICKER_TEXT = "_ticker_text";
    public static final String _VIBRATE = "_vibrate";
    public static final String _MAKE_SOUND = "_make_sound";
    public static final String _LARGE_ICON_RESOURCE = "_large_icon_resource";
    public static final String _SMALL_ICON_RESOURCE = "_small_icon_resource";
    public static final String _BIG_PICTURE_RESOURCE = "_big_picture";
    public static final String _PREFAB_PATH = "_prefab_path";
    public static final String _NOTIFICATION_TYPE = "_notification_type";
    public static final String _CHANNEL_ID = "_channel_id";
    public static final String _NOTIFICATION_REF = "_notification_ref";
    public static final String _SCHEDULE_AT = "_schedule_at";

    /**
     * Extras put on the activity Intent when the user taps the notification; the same pairs are
     * also copied into the "push_notification_data" JSON string.
     */
    public static final String BUNDLE_NOTIFICATION_ID = "notification_id";
    public static final String BUNDLE_IS_LOCAL_NOTIFICATION = "is_local_notification";
    public static final String BUNDLE_PREFAB_PATH = "prefab_path";
    public static final String BUNDLE_NOTIFICATION_TYPE = "type";
    public static final String BUNDLE_NOTIFICATION_REF = "notification_ref";

    /**
     * Fallback list of types, used by both cancel-all and boot restore only when no
     * "notification_types" entry has been saved yet.
     */
    public static final String[] NOTIFICATION_TYPES = new String[] {"GYM_SLOTS_REFILLED", "GYM_SLOTS_REFILLED_REMINDER"};

    /**
     * Separator for the saved "notification_types" list. Every append puts it before the new type,
     * so the list starts with it: after scheduling A then B the value is ";:split:;A;:split:;B",
     * and split() yields ["", "A", "B"].
     */
    static final String split = ";:split:;";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null) {
            String pkgName = "com.evrira.unity";
            if(context.getPackageName() != null)
                pkgName = context.getPackageName();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing id reads as -1, so broadcasts without this extra are ignored and no
            // notification is posted.
            int localNotificationId = intent.getIntExtra(_LOCAL_NOTIFICATION_ID, -1);
            if (localNotificationId != -1) {
                String title = intent.getStringExtra(_TITLE);
                String message = intent.getStringExtra(_MESSAGE);
                String tickerText = intent.getStringExtra(_TICKER_TEXT);
                boolean vibrate = intent.getBooleanExtra(_VIBRATE, false);
                boolean makeSound = intent.getBooleanExtra(_MAKE_SOUND, true);
                String largeIconResource = intent.getStringExtra(_LARGE_ICON_RESOURCE);
                String smallIconResource = intent.getStringExtra(_SMALL_ICON_RESOURCE);
                String prefabPath = intent.getStringExtra(_PREFAB_PATH);
                String notificationType = intent.getStringExtra(_NOTIFICATION_TYPE);
                String notificationRef = intent.getStringExtra(_NOTIFICATION_REF);
                String channel = intent.getStringExtra(_CHANNEL_ID);
                String bigPictureResource = intent.getStringExtra(_BIG_PICTURE_RESOURCE);
                // Matches the default used when scheduling, so a notification always lands on a
                // named channel.
                if(channel == null || TextUtils.isEmpty(channel)) {
                    channel = CHANNEL_GENERAL;
                }

                Resources res = context.getResources();

                // On Android O and later the builder is replaced by one bound to the channel id.
                // Without a channel, notifications on those versions are not shown.
                Notification.Builder notificationBuilder = new Notification.Builder(context);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder = new Notification.Builder(context, channel);
                }

                notificationBuilder
                        .setContentTitle(title)
                        .setContentText(message)
                        .setTicker(tickerText)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationBuilder.setColor(Color.parseColor("#3a7eda"));
                }

                // An unknown name makes getIdentifier return 0. In that case, and when no name is
                // given, the drawable "push_notification_icon" is used instead, because a small
                // icon is required for the notification to be posted.
                if (smallIconResource != null && smallIconResource.length() > 0) {
                    int resourceId = res.getIdentifier(smallIconResource, "drawable", pkgName);
                    if (resourceId != 0) {
                        notificationBuilder.setSmallIcon(resourceId);
                    }
                    else
                    {
                        int id = res.getIdentifier("push_notification_icon", "drawable", pkgName);
                        notificationBuilder.setSmallIcon(id);
                    }
                }
                else
                {
                    int id = res.getIdentifier("push_notification_icon", "drawable", pkgName);
                    notificationBuilder.setSmallIcon(id);
                }

                // Unlike the small icon, this has no fallback drawable, and the id from
                // getIdentifier is passed to decodeResource as is.
                if (largeIconResource != null && largeIconResource.length() > 0) {
                    int resourceId = res.getIdentifier(largeIconResource, "drawable", pkgName);
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(res, resourceId));
                }

                if (vibrate)
                    notificationBuilder.setVibrate(new long[]{1000});
                if (makeSound)
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                if (bigPictureResource != null && bigPictureResource.length() > 0) {
                    int resourceId = res.getIdentifier(bigPictureResource, "drawable", pkgName);

                    Notification.BigPictureStyle bigPicture = new Notification.BigPictureStyle();
                    bigPicture.bigPicture(BitmapFactory.decodeResource(res, resourceId));
                    notificationBuilder.setStyle(bigPicture);
                }

                // Any exception in this block, such as Class.forName failing, is swallowed. The
                // notification is then still posted, just without a tap action.
                try {
                    final Bundle bundle = new Bundle();
                    bundle.putString(BUNDLE_PREFAB_PATH, prefabPath);
                    // The id is stored as a string, like every other value in this bundle, so the
                    // JSON copy holds only strings.
                    bundle.putString(BUNDLE_NOTIFICATION_ID, "" + localNotificationId);
                    bundle.putString(BUNDLE_IS_LOCAL_NOTIFICATION, "True");
                    bundle.putString(BUNDLE_NOTIFICATION_TYPE, notificationType);
                    bundle.putString(BUNDLE_NOTIFICATION_REF, notificationRef);

                    Class<?> UnityPlayerActivityClass = Class.forName("com.evrira.unityandroidbridge.EvriraUnityPlayerActivity");

                    JSONObject bundleJSONObject = new JSONObject();
                    Set<String> keys = bundle.keySet();
                    // Mirrors the bundle into JSON so the activity can read all values from one
                    // "push_notification_data" extra. A key that fails to serialise is skipped and
                    // the rest are kept.
                    for (String key : keys) {
                        try {
                            bundleJSONObject.put(key, JSONObject.wrap(bundle.get(key)));
                        } catch (JSONException e) {
                        }
                    }

                    Intent notificationIntent = new Intent(context, UnityPlayerActivityClass)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtras(bundle)
                            .putExtra("push_notification_data", bundleJSONObject.toString());
                    // The request code is the notification id, so each notification gets its own
                    // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras when the same id is
                    // reused.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, localNotificationId, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    notificationBuilder.setContentIntent(pendingIntent);
                } catch (Exception e) {
                }

                if (notificationManager != null) {
                    if (notificationBuilder.build() != null)
                        notificationManager.notify(localNotificationId, notificationBuilder.build());
                }
            }
        }
    }

    /**
     * Unity-facing overload. It passes isFromUnity=true, so scheduleAt is read as a delay from now
     * and the context comes from UnityPlayer.currentActivity.
     */
    public static void scheduleNotification(int localNotificationId,
                                            long scheduleAt,
                                            String notificationType,
                                            String notificationRef,
                                            String title,
                                            String message,
                                            String tickerText,
                                            String largeIconResource,
                                            String smallIconResource,
                                            String bigPictureResource,
                                            String prefabPath,
                                            boolean vibrate,
                                            boolean makeSound,
                                            String channel) {
        scheduleNotification(localNotificationId, scheduleAt, notificationType, notificationRef, title, message, tickerText, largeIconResource, smallIconResource, bigPictureResource, prefabPath, vibrate, makeSound, channel, true, null);
    }

    public static void scheduleNotification(int localNotificationId,
                                            long scheduleAt,
                                            String notificationType,
                                            String notificationRef,
                                            String title,
                                            String message,
                                            String tickerText,
                                            String largeIconResource,
                                            String smallIconResource,
                                            String bigPictureResource,
                                            String prefabPath,
                                            boolean vibrate,
                                            boolean makeSound,
                                            String channel,
                                            boolean isFromUnity,
                                            Context context) {
        // On the Unity path all four channels are created on every call, before any alarm is set.
        // The caller's context is replaced by the current Unity activity, so the context argument
        // is ignored there.
        if (isFromUnity) {
            createNotificationChannel(CHANNEL_GENERAL, "General", "General notifications");
            createNotificationChannel(CHANNEL_REWARD, "Reward", "Reward related notifications");
            createNotificationChannel(CHANNEL_LEAGUE, "League", "League related notifications");
            createNotificationChannel(CHANNEL_CHEST, "Chest", "Chest related notifications");
            context = UnityPlayer.currentActivity;
        }

        if(channel == null || TextUtils.isEmpty(channel)) {
            channel = CHANNEL_GENERAL;
        }

        Intent notificationIntent = new Intent(context, NotificationHandler.class);
        notificationIntent.putExtra(_LOCAL_NOTIFICATION_ID, localNotificationId);
        notificationIntent.putExtra(_TITLE, title);
        notificationIntent.putExtra(_MESSAGE, message);
        notificationIntent.putExtra(_TICKER_TEXT, tickerText);
        notificationIntent.putExtra(_LARGE_ICON_RESOURCE, largeIconResource);
        notificationIntent.putExtra(_SMALL_ICON_RESOURCE, smallIconResource);
        notificationIntent.putExtra(_BIG_PICTURE_RESOURCE, bigPictureResource);
        notificationIntent.putExtra(_VIBRATE, vibrate);
        notificationIntent.putExtra(_MAKE_SOUND, makeSound);
        notificationIntent.putExtra(_PREFAB_PATH, prefabPath);
        notificationIntent.putExtra(_NOTIFICATION_TYPE, notificationType);
        notificationIntent.putExtra(_NOTIFICATION_REF, notificationRef);
        notificationIntent.putExtra(_CHANNEL_ID, channel);

        if (isFromUnity) {
            // Turns the relative delay into an absolute wall-clock time, e.g. scheduleAt=60000 at
            // now=T becomes T+60000. The absolute value is what gets saved, so the boot receiver
            // passes it back with isFromUnity=false and it is not offset a second time.
            scheduleAt += getCurrentTimeMillis();
            SharedPreferences sharedPreferences = context.getSharedPreferences("notification_schedule_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Keys are prefixed by type, so each type holds one saved schedule. A later call for
            // the same type overwrites the earlier values, including the id that the cancel
            // methods compare against.
            editor.putInt(notificationType + _LOCAL_NOTIFICATION_ID, localNotificationId);
            editor.putLong(notificationType + _SCHEDULE_AT, scheduleAt);
            editor.putString(notificationType + _TITLE, title);
            editor.putString(notificationType + _MESSAGE, message);
            editor.putString(notificationType + _TICKER_TEXT, tickerText);
            editor.putString(notificationType + _LARGE_ICON_RESOURCE, largeIconResource);
            editor.putString(notificationType + _SMALL_ICON_RESOURCE, smallIconResource);
            editor.putString(notificationType + _BIG_PICTURE_RESOURCE, bigPictureResource);
            editor.putString(notificationType + _PREFAB_PATH, prefabPath);
            editor.putBoolean(notificationType + _VIBRATE, vibrate);
            editor.putBoolean(notificationType + _MAKE_SOUND, makeSound);
            editor.putString(notificationType + _NOTIFICATION_REF, notificationRef);
            editor.putString(notificationType + _CHANNEL_ID, channel);

            String notificationTypes = sharedPreferences.getString("notification_types", "");
            // Compare whole entries so a type that is a prefix of another one is still recorded
            if (!Arrays.asList(notificationTypes.split(split)).contains(notificationType))
                editor.putString("notification_types", notificationTypes + split + notificationType);
            editor.apply();
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Exact, idle-proof alarms are used from Android M, except on S and later when
            // exact-alarm permission is not granted. Otherwise the inexact set() is used, which
            // the system may delay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()))
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduleAt, PendingIntent.getBroadcast(context, localNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleAt, PendingIntent.getBroadcast(context, localNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    public static void createNotificationChannel(String channelId, String title, String description) {
        createNotificationChannel(channelId, title, description, true, null);
    }

    /**
     * Channels exist only on Android O and later; on older versions this does nothing. With
     * isFromUnity=false a non-null context must be supplied.
     */
    public static void createNotificationChannel(String channelId, String title, String description, boolean isFromUnity, Context context) {
        if (isFromUnity) {
            context = UnityPlayer.currentActivity;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static void cancelScheduledNotification(String notificationRef, String notificationType, int localNotificationId) {
        Activity activity = UnityPlayer.currentActivity;

        SharedPreferences sharedPreferences = activity.getSharedPreferences("notification_schedule_preferences", Context.MODE_PRIVATE);
        // The stored id must be present and equal the caller's id before anything is cancelled. A
        // stale id from an older schedule of the same type leaves the current alarm in place.
        int savedNotificationId = sharedPreferences.getInt(notificationType + _LOCAL_NOTIFICATION_ID, -1);

        if (savedNotificationId != -1 && localNotificationId == savedNotificationId) {
            // Setting the saved id to -1 stops the boot receiver from re-arming this type. It also
            // makes later cancels for the type no-ops.
            sharedPreferences.edit().putInt(notificationType + _LOCAL_NOTIFICATION_ID, -1).apply();

            // This intent carries no extras, but PendingIntent matching ignores extras. Together
            // with the same component and request code it finds the alarm set by
            // scheduleNotification.
            Intent notificationIntent = new Intent(activity, NotificationHandler.class);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
                alarmManager.cancel(PendingIntent.getBroadcast(activity, localNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    public static void cancelScheduledNotifications() {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences sharedPreferences = activity.getSharedPreferences("notification_schedule_preferences", Context.MODE_PRIVATE);

        String[] notificationTypes = NOTIFICATION_TYPES;
        if (sharedPreferences.contains("notification_types")) {
            notificationTypes = sharedPreferences.getString("notification_types", "").split(split);
        }

        // Each type's own saved id is passed in, so the id check in cancelScheduledNotification
        // passes whenever a schedule is still recorded. The leading empty entry from the split
        // finds no id and is skipped.
        for (String notificationType : notificationTypes) {
            String notificationRef = sharedPreferences.getString(notificationType + _NOTIFICATION_REF, "");
            int notificationId = sharedPreferences.getInt(notificationType + _LOCAL_NOTIFICATION_ID, -1);
            
            cancelScheduledNotification(notificationRef, notificationType, notificationId);
        }
    }

    public static long getCurrentTimeMillis() {
        // Return system time in milliseconds
        return System.currentTimeMillis();
    }
}
