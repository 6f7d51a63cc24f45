/*
 * Receives push messages, matches them to the signed-in account and turns them into system
 * notifications that open a matching screen. processNotification routes each message by its type
 * and userId. With currentUserId zero, it checks the saved user, stores the payload as JSON in a
 * string set and posts an item notification. For the current account it picks the share, plan or
 * URL handler, and payloads for another account are only stored. processStoredNotifications later
 * replays stored payloads whose userId matches currentUserId, removing each from the set first.
 * The handlers share static state: the channel flag, increasing notification ids and PendingIntent
 * request codes, plus currentUserId and apiKey.
 */
package com.garsanex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.garsanex.api.UserInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ServiceMessaging extends FirebaseMessagingService {

    /**
     * Gson wrapper that stores the raw message map under a single key. processNotification writes
     * it and processStoredNotifications reads it back.
     */
    private static class NotificationPayload {
        // serialized key kept compatible with already stored notifications
        @SerializedName("a")
        private Map payload;

        Map getPayload() {
            return payload;
        }

        void setPayload(Map payload) {
            this.payload = payload;
        }
    }

    private static final String channelId  = AppUtils.appName + "_share_channel";

    /**
     * Static, so the channel is created at most once per process, and only once appContext exists
     * on Android 8 or later.
     */
    private static boolean channelCreated = false;

    /**
     * Each posted notification takes the next id, so new notices stack instead of replacing
     * earlier ones.
     */
    private static int nextNotificationId  = 562;

    /**
     * The signed-in account and its API key. A zero id means there is no current account, which
     * makes processNotification fall back to the saved user.
     */
    static int currentUserId = 0;
    static String apiKey = null;

    /**
     * Preference key of the string set that holds pending payloads as JSON.
     */
    static String lastNotificationKey = "com.garsanex.app.lastServerNotification";

    /**
     * Does nothing without appContext. Title, text and ticker default to the app name, a transfer
     * text and the title. A non-null data map replaces them with its title, message and tickerText
     * fields, and a missing title or message then suppresses the notice. For example, {title: "T",
     * message: "M"} gives ticker "T". Vibration and sound are added only when both the user's
     * setting and a payload flag of "1" allow them; lights are always in the defaults.
     */
    private static void showNotification(PendingIntent pendingIntent, Bitmap bitmap, Map data,
                                         UserInfo userInfo) {
        Context context = TheApplication.appContext;
        if (context != null) {
            String contentTitle = context.getResources().getString(R.string.app_name);
            String contentText = context.getResources().getString(R.string.transfer_in_progress);
            String tickerText = contentTitle;
            if (data != null) {
                contentTitle = (String) data.get("title");
                contentText = (String) data.get("message");
                tickerText = (String) data.get("tickerText");
            }
            if (contentTitle == null || contentText == null)
                return;
            if (tickerText == null) tickerText = contentTitle;
            int notifyDefaults = NotificationCompat.DEFAULT_LIGHTS;
            if (data != null) {
                String vibrate = (String) data.get("vibrate");
                if (ActivitySettings.isVibrateNotification(userInfo)) {
                    if (vibrate != null && vibrate.equals("1"))
                        notifyDefaults |= (NotificationCompat.DEFAULT_VIBRATE);
                }
                String sound = (String) data.get("sound");
                if (ActivitySettings.isSoundNotification(userInfo)) {
                    if (sound != null && sound.equals("1"))
                        notifyDefaults |= (NotificationCompat.DEFAULT_SOUND);
                }
            }
            if (bitmap == null) bitmap = AppUtils.getNotificationIcon(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setTicker(tickerText)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle()
                            .bigText(contentText))
                    .setLargeIcon(bitmap)
                    .setDefaults(notifyDefaults)
                    .setSmallIcon(R.drawable.app_logo)
                    .setContentIntent(pendingIntent);
            if (AppUtils.usesFileProvider())
                builder
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(NOTIFICATION_SERVICE);
            int notifyId = nextNotificationId++;
            if (notificationManager != null)
                notificationManager.notify(notifyId, notification);
        }
    }

    /**
     * Does nothing before Android 8. It leaves the flag unset when appContext is null, so a later
     * call retries. Each of the four handlers calls it before posting.
     */
    static void createNotificationChannel() {
        if (channelCreated) return;
        String channelDescription = AppUtils.appName + " notifications channel";
        if (AppUtils.isAndroid8OrLater()) {
            Context context = TheApplication.appContext;
            if (context != null) {
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(NOTIFICATION_SERVICE);
                String channelName = AppUtils.appName;
                NotificationChannel notificationChannel =
                        new NotificationChannel(channelId, channelName,
                                NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setDescription(channelDescription);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(notificationChannel);
                channelCreated = true;
            }
        }
    }

    /**
     * Types sharedFile and sharedFolder count as shares; a missing type counts as neither.
     */
    static boolean isShareNotification(Map data) {
        String notificationType = (String) data.get("type");
        if (notificationType == null) return false;
        return notificationType.equals("sharedFile") || notificationType.equals("sharedFolder");
    }

    /**
     * Types upgrade and upgradeAccount are routed to handlePlanNotification.
     */
    static boolean isUpgradeNotification(Map data) {
        String notificationType = (String) data.get("type");
        if (notificationType == null) return false;
        return notificationType.equals("upgrade") || notificationType.equals("upgradeAccount");
    }

    /**
     * Opens the payload url in a viewer when one is given, else the browser activity. Each
     * PendingIntent takes a fresh request code so earlier ones are not overwritten, and
     * FLAG_ONE_SHOT lets each be sent only once.
     */
    static void handleUrlNotification(Map data, UserInfo userInfo) {
        createNotificationChannel();
        Context context = TheApplication.appContext;
        if (context == null) {
            return;
        }
        String urlString = (String) data.get("url");
        Bitmap bitmap = AppUtils.getNotificationIcon(context);
        Intent intent = (urlString == null)? new Intent(context,ActivityBrowser.class) :
                new Intent(Intent.ACTION_VIEW,Uri.parse(urlString));
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, nextRequestCode++, intent,
                        AppUtils.isAndroid6OrLater() ? PendingIntent.FLAG_ONE_SHOT |
                                PendingIntent.FLAG_IMMUTABLE :
                                PendingIntent.FLAG_ONE_SHOT);
        showNotification(pendingIntent,bitmap,data,userInfo);
    }

    /**
     * Shared by all handlers and incremented for every PendingIntent, so separate notifications
     * keep their own intents.
     */
    private static int nextRequestCode = 1;

    /**
     * Used when there is no current account. It opens the login screen in a new task. For share
     * types it adds the shares flag and item id, and it returns early when the user has turned
     * shared notices off. Other types open login with no extras.
     */
    private static void handleItemNotification(Map data, UserInfo userInfo) {
        String itemId = null;
        if (isShareNotification(data)) {
            itemId = (String) data.get("itemId");
            if (!ActivitySettings.isSharedNotification(userInfo)) return;
        }
        createNotificationChannel();
        Context context = TheApplication.appContext;
        if (context == null) {
            return;
        }
        Bitmap bitmap = AppUtils.getNotificationIcon(context);
        Intent intent = new Intent(context, ActivityLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (itemId != null) {
            intent.putExtra("com.garsanex.app.gotoShares", true);
            intent.putExtra("com.garsanex.app.fileId", itemId);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, nextRequestCode++,
                intent, AppUtils.isAndroid6OrLater() ? PendingIntent.FLAG_ONE_SHOT |
                        PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_ONE_SHOT);
        showNotification(pendingIntent, bitmap, data, userInfo);
    }

    /**
     * Checks the user's shared setting before creating the channel. It brings an existing browser
     * to the front, with extras that ask it to show shares at the given item.
     */
    private static void handleShareNotification(Map data, UserInfo userInfo) {
        if (!ActivitySettings.isSharedNotification(userInfo))
            return;
        createNotificationChannel();
        Context context = TheApplication.appContext;
        if (context == null) {
            return;
        }
        String itemId = (String) data.get("itemId");
        String avatarId = (String) data.get("avatar");
        Intent intent = new Intent(context, ActivityBrowser.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("com.garsanex.app.gotoShares",
                true);
        intent.putExtra("com.garsanex.app.fileId", itemId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, nextRequestCode++,
                intent, AppUtils.isAndroid6OrLater() ? PendingIntent.FLAG_ONE_SHOT |
                        PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_ONE_SHOT);
        if ((avatarId == null) || avatarId.isEmpty()) {
            AppUtils.writeLog("getting a launcher icon...");
            showNotification(pendingIntent,
                    AppUtils.getNotificationIcon(context), data,
                    userInfo);
        } else {
            showNotification(pendingIntent,
                    AppUtils.getNotificationIcon(context),
                    data, userInfo);
        }
    }

    /**
     * Works like the URL handler, but without a url it opens the plans screen with the UserInfo
     * passed as an extra.
     */
    static void handlePlanNotification(Map data, UserInfo userInfo) {
        createNotificationChannel();
        Context context = TheApplication.appContext;
        if (context == null) {
            return;
        }
        String urlString = (String) data.get("url");
        Bitmap bitmap = AppUtils.getNotificationIcon(context);
        Intent intent = (urlString == null)? new Intent(context,ActivityPlans.class).putExtra("com.garsanex.app.userinfo", userInfo) :
                new Intent(Intent.ACTION_VIEW,Uri.parse(urlString));
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, nextRequestCode++, intent,
                        AppUtils.isAndroid6OrLater() ? PendingIntent.FLAG_ONE_SHOT |
                                PendingIntent.FLAG_IMMUTABLE :
                                PendingIntent.FLAG_ONE_SHOT);
        showNotification(pendingIntent,bitmap,data,userInfo);
    }

    /**
     * Sends the token update off the main thread, using the given user's credentials.
     */
    static void registerPushToken(UserInfo userInfo) {
        if (userInfo == null) return;
        AppUtils.newCachedExecutor().execute(() -> {
            APIRequest apiRequest = new APIRequest(userInfo);
            apiRequest.updatePushToken();
        });
    }

    /**
     * Walks the stored JSON payloads. Each one whose userId equals currentUserId is removed from
     * storage before it goes to processNotification, so it is replayed once. Entries for other
     * users stay stored. A null entry is skipped, and an entry whose payload decodes to null ends
     * the scan.
     */
    public void processStoredNotifications() {
        Gson gson = new Gson();
        Set set = AppUtils.readStringSet(TheApplication.appContext, lastNotificationKey);
        Map notificationData;
        if (set != null) {
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object == null) continue;
                String notificationString = (String) object;
                NotificationPayload notificationPayload =
                        gson.fromJson(notificationString, NotificationPayload.class);
                notificationData = notificationPayload.getPayload();
                if (notificationData == null) return;
                String userIdString = (String) notificationData.get("userId");
                if (userIdString != null && userIdString.equals(Integer.toString(currentUserId))) {
                    AppUtils.removeFromSet(TheApplication.appContext,
                            ServiceMessaging.lastNotificationKey, notificationString);
                    processNotification(notificationData);
                }
            }
        }
    }

    /**
     * Drops a message that lacks type or userId. With currentUserId zero, the payload is kept only
     * when it names the saved user with an id above zero; it is then stored for replay and shown
     * through handleItemNotification. Otherwise a userId that does not parse drops the message.
     * One equal to currentUserId is routed by type, share first, then upgrade, then anything else
     * as a URL notice, with a UserInfo built from currentUserId and apiKey. For example, type
     * "upgradeAccount", userId "42" and currentUserId 42 reach handlePlanNotification.
     */
    void processNotification(Map data) {
        AppUtils.writeLog("Message data payload: " + data);
        String type = (String) data.get("type");
        String userIdString = (String) data.get("userId");
        if (type == null || userIdString == null) return;
        if (ServiceMessaging.currentUserId == 0) {
            UserInfo userInfo = AppUtils.getSavedUser();
            if (userInfo != null) {
                int userId = userInfo.getUserId();
                // Compares as strings, so a userId of "042" does not match a saved id of 42.
                if (userId <= 0 || !userIdString.equals("" + userId))
                    return;
                Gson gson = new Gson();
                NotificationPayload notificationPayload = new NotificationPayload();
                notificationPayload.setPayload(data);
                String notificationString = gson.toJson(notificationPayload);
                if (TheApplication.appContext != null)
                    AppUtils.addToStringSet(TheApplication.appContext,
                            lastNotificationKey, notificationString);
                handleItemNotification(data, userInfo);
            }
        } else {
            int userId;
            try {
                userId = Integer.parseInt(userIdString);
            } catch (Exception ex) {
                ex.printStackTrace();
                AppUtils.writeLog("processNotification exception: " + ex.getLocalizedMessage());
                return;
            }
            if (userId == ServiceMessaging.currentUserId) {
                UserInfo userInfo = new UserInfo();
                userInfo.setUserId(ServiceMessaging.currentUserId);
                userInfo.setApiKey(ServiceMessaging.apiKey);
                if (isShareNotification(data))
                    handleShareNotification(data, userInfo);
                else if (isUpgradeNotification(data))
                    handlePlanNotification(data, userInfo);
                else
                    handleUrlNotification(data, userInfo);
            } else {
                // notification for another account: keep it for later
                Gson gson = new Gson();
                NotificationPayload notificationPayload = new NotificationPayload();
                notificationPayload.setPayload(data);
                String notificationString = gson.toJson(notificationPayload);
                if (TheApplication.appContext != null)
                    AppUtils.addToStringSet(TheApplication.appContext,
                            ServiceMessaging.lastNotificationKey, notificationString);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtils.writeLog("Message From: " + remoteMessage.getFrom());
        Map<String, String> data = remoteMessage.getData();
        if (!data.isEmpty())
            processNotification(data);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The new token is kept in AppUtils.pushToken, then registered for the saved user. With
        // no saved user, nothing is sent.
        AppUtils.pushToken = token;
        ServiceMessaging.registerPushToken(AppUtils.getSavedUser());
    }
}
