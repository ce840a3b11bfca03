/*
 * Receives Firebase Cloud Messaging pushes, turns each one into a message that is saved to shared
 * preferences and shown as a notification, and manages topic subscriptions and the instance token.
 * subscribeTopics joins the general topic, joins or leaves the non-paid topic by user level in
 * paid builds, and starts a token fetch when no token is held yet. The static token is shared by
 * the fetch callback, onNewToken and getToken, and it stays null until one of the first two sets
 * it. FcmMessage picks localized fields, derives an expiration time and keeps a single stored
 * message, which loadStored returns until it expires.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

public class FcmService extends FirebaseMessagingService {

    /**
     * Last known instance token, written by the asynchronous fetch callback or by onNewToken and
     * read by getToken.
     */
    private static String token;

    /**
     * A token request is made only while none is cached, so once a fetch completes or onNewToken
     * has run, later calls skip the request.
     */
    static void subscribeTopics() {
        final FirebaseMessaging fm = FirebaseMessaging.getInstance();
        fm.subscribeToTopic("installed");

        if(BarometerApp.IS_PAID_BUILD) {
            // pro users leave the not_pro topic, the others join it
            if(Settings.getInstance().getUserLevel().isPaid()) {
                fm.unsubscribeFromTopic("not_pro");
            }
            else {
                fm.subscribeToTopic("not_pro");
            }
        }

        // get the token and store it for later use
        if(token==null) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>(){
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    if (instanceIdResult != null) {
                        token = instanceIdResult.getToken();
                    }
                }
            });
        }
    }

    static String getToken() {
        return token;
    }

    /**
     * For a non-English locale it first looks up key-lang, e.g. title-de for German, and falls
     * back to the plain key when that entry is missing; English always reads the plain key.
     */
    private static String getMessageField(RemoteMessage rm, String key) {
        String lang = Locale.getDefault().getLanguage();
        String val = null;
        if ( lang.compareTo("en") != 0 ) {
            String loc_key = key + "-" + lang;
            val = rm.getData().get(loc_key);
        }
        if (val == null)
            val = rm.getData().get(key);
        return val;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Saving before notifying keeps the message available to loadStored after the notification
        // is posted.
        FcmMessage message = new FcmMessage(remoteMessage);
        message.save();
        NotificationCenter.showFcmNotification(message.title, message.notification);
        BarometerApp.getInstance().logEvent("Log_FcmService", message.proPromo ? "PromoNotified" : "MessageNotified");
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        token = s;
    }

    static class FcmMessage {
        public String title;
        public String body;
        public String notification;
        public long expirationTime;
        public boolean proPromo;

        /**
         * Used only by loadStored, which fills in the fields from preferences.
         */
        private FcmMessage() {
            expirationTime = 0;
        }

        FcmMessage(RemoteMessage rm) {
            expirationTime = 0;

            // collect data from the message
            title = getMessageField(rm, "title");
            notification = getMessageField(rm, "notification");
            body = getMessageField(rm, "body");

            // When only one of body and notification is present, it fills both; when both are
            // missing, both stay null.
            if(body == null)
                body = notification;
            else
            if(notification == null)
                notification = body;

            // read time to live and compute actual expiration time
            long ttl = rm.getTtl();
            // A TTL of 0 leaves expirationTime at 0, which isExpired treats as never expiring.
            // Otherwise the seconds are converted to ms, e.g. sent at 1,000,000 ms with ttl 60
            // gives 1,060,000.
            if(ttl!=0) {
                long sentTime = rm.getSentTime();
                expirationTime = sentTime + ttl * 1000;
            }

            String tmp = rm.getData().get("pro");
            // Only the exact string 1 marks a promo; a missing or any other value gives false.
            proPromo = tmp != null && tmp.compareTo("1")==0;

        }

        public boolean isExpired() {
            long t = System.currentTimeMillis();
            // A zero expirationTime means the message never expires.
            return expirationTime > 0 && expirationTime < t;
        }

        /**
         * Only the flag is cleared; the other stored fields remain, but loadStored ignores them
         * while the flag is false.
         */
        public static void clearStored() {
            SharedPreferences sp = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.fcm-message", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("message", false);
            ed.apply();
        }

        public static FcmMessage loadStored() {
            FcmMessage message = null;

            SharedPreferences sp = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.fcm-message", Context.MODE_PRIVATE);
            if(sp.getBoolean("message", false)) {
                message = new FcmMessage();
                message.title = sp.getString("title", "");
                message.body = sp.getString("body", "");
                message.notification = sp.getString("notification", "");
                message.expirationTime = sp.getLong("expiration-time", 0);
                message.proPromo = sp.getBoolean("pro-promo", false);

                // An expired message is dropped and the flag is cleared, so later loads return
                // null without rebuilding it.
                if (message.isExpired()) {
                    message = null;
                    // clear the value
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putBoolean("message", false);
                    ed.apply();
                }
            }

            return message;
        }

        public void save() {
            SharedPreferences sp = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.fcm-message", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            // Overwrites any earlier stored message, so only one is kept.
            ed.putBoolean("message", true);
            ed.putString("title", title);
            ed.putString("body", body);
            ed.putString("notification", notification);
            ed.putLong("expiration-time", expirationTime);
            ed.putBoolean("pro-promo", proPromo);
            ed.apply();
        }
    }
}
