/*
 * Turns one received push payload into a badge update and a system notification. The constructor
 * parses the message into a PushContainer, which every other method reads. generateNotification
 * cancels any earlier notification with the same package-and-type tag and prepares a builder,
 * creating the channel first on Android 8.0+. It then applies the defaults, the click intent and
 * the flags on the calling thread. The builder then goes to a PPTask, whose doWork sets text,
 * icons and an optional custom view (possibly loading images from URLs), and whose onSuccess posts
 * the result under the same tag with id 0.
 */
package com.brareno.push.internal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.brareno.PPReceiver;
import com.brareno.PPSdk;
import com.brareno.R;
import com.brareno.app.util.PPAppUtil;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.base.task.PPTask;
import com.brareno.base.util.PPImageUtil;
import com.brareno.push.PPPushService;
import com.brareno.push.model.PushContainer;

import org.json.JSONException;
import org.json.JSONObject;

class PPPushMessage {
    /**
     * Used both to look up or create the channel and to build notifications on Android 8.0+, so
     * the two always refer to the same channel.
     */
    private static final String CHANNEL_ID = "nps_notify";
    private static PPLogger logger = PPLoggerFactory.getLogger(PPPushService.class);
    private final PushContainer pushContainer;
    private final Context mContext;
    private final String mFrom;

    /**
     * A message that is not a valid JSON object throws here, so a bad payload fails before any
     * badge or notification work.
     */
    PPPushMessage(final Context context, final String from, final String message) throws JSONException {
        mContext = context;
        mFrom = from;
        pushContainer = new PushContainer(mContext, new JSONObject(message));
    }

    boolean isAvailable() {
        return pushContainer.isAvailable();
    }

    String getPushType() {
        return pushContainer.getType();
    }

    /**
     * A badge of 0 leaves the count untouched. With incr set, the payload's number is ignored and
     * the current count goes up by one (4 becomes 5). Otherwise the payload's number replaces the
     * count (badge 7 sets 7).
     */
    void showBadge() {
        if (pushContainer.getBadge() != 0) {
            if (pushContainer.isIncr()) {
                PPSdk.Badge().setBadgeCount(mContext, PPSdk.Badge().getBadgeCount() + 1, 0L);
            } else {
                PPSdk.Badge().setBadgeCount(mContext, pushContainer.getBadge(), 0L);
            }
        }
    }

    /**
     * Builds the payload carried by the click intent. A JSONException is only printed, so a partly
     * filled object can be returned, and org.json drops a key whose value is null.
     */
    JSONObject getPushInfo() {
        final JSONObject pushClickInfo = new JSONObject();

        try {
            pushClickInfo.put("from", mFrom);
            pushClickInfo.put("id", pushContainer.getId());
            pushClickInfo.put("type", pushContainer.getType());
            pushClickInfo.put("title", pushContainer.getTitleForHtml());
            pushClickInfo.put("content", pushContainer.getContentForHtml());
            pushClickInfo.put("url", pushContainer.getUrl());
            pushClickInfo.put("extra_info", pushContainer.getExtraInfo());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pushClickInfo;
    }

    void generateNotification() {
        try {

            final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // One tag per push type, for example "com.example.app:notice", so a new push of a type
            // replaces the previous notification of that type.
            final String notifyTag = mContext.getPackageName() + ":" + pushContainer.getType();
            notificationManager.cancel(notifyTag, 0);

            final android.support.v4.app.NotificationCompat.Builder builder;
            // The channel has to exist before a builder bound to CHANNEL_ID posts on 8.0+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setChannel(notificationManager, CHANNEL_ID);
                builder = new android.support.v4.app.NotificationCompat.Builder(mContext, CHANNEL_ID);
            } else {
                builder = new android.support.v4.app.NotificationCompat.Builder(mContext);
            }

            // These three steps run synchronously. Only setNotifyView runs inside the task,
            // because it may download images.
            setNotifyDefaults(builder);
            setContentIntent(builder);
            setNotifyConfigure(builder);

            // url 을 통해 이미지를 받아 오는 것이 있을수 있기 때문에 asynctask 사용한다.
            final PPTask<android.support.v4.app.NotificationCompat.Builder, Notification> task = new PPTask<android.support.v4.app.NotificationCompat.Builder, Notification>(new PPCallback<Notification>() {}) {
                @Override
                protected Notification doWork(final android.support.v4.app.NotificationCompat.Builder builder) throws PPException {
                    return setNotifyView(builder);
                }

                @Override
                protected void onSuccess(final Notification data) {
                    // Same tag and id 0 as the cancel above, so the replacement lands in the slot
                    // just cleared.
                    notificationManager.notify(notifyTag, 0, data);
                }
            };

            task.execute(builder);

        } catch (Exception e) {
            // Only failures in the synchronous setup reach this block; no notification is posted
            // in that case.
            logger.e("MessageReceived : ", e);
        }
    }

    /**
     * Starts from the payload's default flags and clears each bit that is replaced by a custom
     * setting, since a bit left on makes the system use its own value. The test (d | FLAG) == d is
     * true when FLAG is already set in d. Example: defaults 3 (sound 1 + vibrate 2) with the raw
     * sound resource present becomes 2.
     */
    private void setNotifyDefaults(final android.support.v4.app.NotificationCompat.Builder builder) {
        // default 설정 - 진동, led, 알림음
        int defaults = pushContainer.getDefaults();

        // sound 리소스 설정 - 안드로이드 8.0 에서는 여기서 설정해줄필요 없음
        if ((pushContainer.getDefaults() | Notification.DEFAULT_SOUND) == pushContainer.getDefaults()) {
            // getIdentifier returns 0 when no raw resource with that name exists, which keeps the
            // system default sound.
            final int res = mContext.getResources().getIdentifier("gcm_notification_sound", "raw", mContext.getPackageName());
            if (res != 0) {
                builder.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + res));
                defaults &= ~Notification.DEFAULT_SOUND;
            }
        }

        // 진동 디폴트 설정 적용 했을 경우
        if ((pushContainer.getDefaults() | Notification.DEFAULT_VIBRATE) == pushContainer.getDefaults()) {
            // Without the VIBRATE permission the vibrate bit is always cleared. With it, the bit
            // is cleared only when a custom pattern replaces it.
            if (PPPermissionManager.hasPermission(mContext, Manifest.permission.VIBRATE)) {
                // 진동 패턴 설정 - 안드로이드 8.0 에서는 여기서 설정해줄필요 없음
                if (pushContainer.getVibrates() != null) {
                    builder.setVibrate(pushContainer.getVibrates());
                    defaults &= ~Notification.DEFAULT_VIBRATE;
                }
            } else {
                // 퍼미션이 없을 경우 기본 진동 옵션 빼줌
                defaults &= ~Notification.DEFAULT_VIBRATE;
            }
        }

        // led 디폴트 설정 적용 했을 경우
        if ((pushContainer.getDefaults() | Notification.DEFAULT_LIGHTS) == pushContainer.getDefaults()) {
            // Read as color, on-milliseconds and off-milliseconds, the argument order of
            // setLights.
            final int[] lights = pushContainer.getLights();
            if (lights != null) {
                // led 색상 설정 - 안드로이드 8.0 에서는 여기서 설정해줄필요 없음
                builder.setLights(lights[0], lights[1], lights[2]);
                // The default-lights bit is kept unless both durations are non-zero: {color, 1000,
                // 0} sets the color but still leaves the system default lights on.
                if (lights[1] != 0 && lights[2] != 0) {
                    defaults &= ~Notification.DEFAULT_LIGHTS;
                }
            }
        }
        // A default bit left on makes the system use its own sound, vibration or light instead.
        builder.setDefaults(defaults);
    }

    private void setContentIntent(final android.support.v4.app.NotificationCompat.Builder builder) {
        // Clicks are delivered as a broadcast to PPReceiver, carrying the JSON from getPushInfo as
        // a string extra.
        final Intent intent = new Intent(mContext, PPReceiver.class);
        intent.setAction("com.brareno.push.click");
        intent.putExtra("push_click_info", getPushInfo().toString());

        // PUSH 타입별로 다른 RequestCode를 사용하기 위해 타입 hashCode로 처리
        final int requestCode = pushContainer.getType().hashCode();

        // Different types get different request codes and therefore separate PendingIntents.
        // FLAG_UPDATE_CURRENT lets a newer push of the same type overwrite the extras of the
        // existing one.
        builder.setContentIntent(PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void setNotifyConfigure(final android.support.v4.app.NotificationCompat.Builder builder) {
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(pushContainer.isOnGoing());
        builder.setAutoCancel(pushContainer.isAutoCancel());
        builder.setOnlyAlertOnce(pushContainer.isOnlyAlertOnce());

        // 8.0 이하버전에서만 사용된다. 8.0 부터는 채널로 설정해야 한다.
        builder.setPriority(pushContainer.getPriority());
    }

    /**
     * Runs in the background task. The small icon is the app's gcm_notification_icon drawable, or
     * the SDK icon when that is missing. The large icon is tried from the payload URL, then the
     * gcm_notification_large_icon drawable, then the app icon resized to 48. A custom payload
     * fills the pp_notification layout.
     */
    private Notification setNotifyView(final android.support.v4.app.NotificationCompat.Builder builder) {
        builder.setTicker(pushContainer.getTitleForHtml());
        builder.setContentTitle(pushContainer.getTitleForHtml());
        builder.setContentText(pushContainer.getContentForHtml());

        // small icon drawable 설정 - 안드로이드 8.0 에서는 여기서 설정해줄필요 없음
        final int iconId = mContext.getResources().getIdentifier("gcm_notification_icon", "drawable", mContext.getPackageName());
        final int notifyIcon = (iconId != 0 ? iconId : R.drawable.pp_notification_icon);
        builder.setSmallIcon(notifyIcon);

        // large icon(어플 icon) bitmap 설정 - 안드로이드 8.0 에서는 여기서 설정해줄필요 없음
        Bitmap notifyLargeIcon = getBitmapByUri(pushContainer.getGcmNotificationLargeIcon(), "gcm_notification_large_icon");
        if (notifyLargeIcon == null) {
            final Drawable drawable = PPAppUtil.getAppIcon(mContext);
            if (drawable != null) {
                notifyLargeIcon = PPImageUtil.drawableToBitmapWithResize(mContext, drawable, 48);
            }
        }
        builder.setLargeIcon(notifyLargeIcon);

        final Notification notification;
        // In this branch the RemoteViews becomes the collapsed content, replacing the standard
        // title and text layout.
        if (pushContainer.isCustomView()) {
            final RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.pp_notification);
            builder.setContent(remoteViews);

            // small icon image 설정
            if (notifyLargeIcon != null) {
                remoteViews.setImageViewBitmap(R.id.pp_iv_icon, notifyLargeIcon);
            } else if (notifyIcon != 0) {
                remoteViews.setImageViewBitmap(R.id.pp_iv_icon, BitmapFactory.decodeResource(mContext.getResources(), notifyIcon));
            }

            // title 설정
            remoteViews.setTextViewText(R.id.pp_tv_title, pushContainer.getTitleForHtml());

            // contents 설정
            remoteViews.setTextViewText(R.id.pp_tv_content, pushContainer.getContentForHtml());

            // 시간 설정
            remoteViews.setLong(R.id.pp_tv_date, "setTime", System.currentTimeMillis());

            // text 색상 설정
            remoteViews.setTextColor(R.id.pp_tv_title, pushContainer.getTitleColor());
            remoteViews.setTextColor(R.id.pp_tv_content, pushContainer.getContentColor()); // 내용과 동일
            remoteViews.setTextColor(R.id.pp_tv_date, pushContainer.getContentColor()); // 내용과 동일

            // background color 설정
            remoteViews.setImageViewBitmap(R.id.pp_iv_background, convertColorToBitmap(pushContainer.getNotifyBgColor()));

            // top background image 설정
            if (pushContainer.getNotifyTopBgImageUrl() != null) {
                final Bitmap bitmap = getBitmapByUri(pushContainer.getNotifyTopBgImageUrl(), null);
                if (bitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.pp_iv_background, bitmap);
                }

                if (pushContainer.getNotifyBgImageUrl() == null) {
                    // background 이미지가 없는 경우
                    notification = builder.build();
                    return notification;
                }
            }

            // background image 설정
            if (pushContainer.getNotifyBgImageUrl() != null) {
                final Bitmap bitmap = getBitmapByUri(pushContainer.getNotifyBgImageUrl(), null);
                if (bitmap != null) {
                    // set image
                    remoteViews.setImageViewBitmap(R.id.pp_iv_picture, bitmap);

                    // update visible
                    remoteViews.setViewVisibility(R.id.pp_iv_picture, View.VISIBLE);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // expanded mode 적용
                    notification = builder.build();
                    notification.bigContentView = remoteViews;
                    return notification;
                }
            }

            notification = builder.build();

        } else {
            notification = builder.build();
        }
        return notification;
    }

    // 채널 설정 set
    @RequiresApi(Build.VERSION_CODES.O)
    private void setChannel(final NotificationManager notificationManager, final String channelId) {
        // 채널 존재여부 체크
        final NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);
        // The channel is created only once. Later payloads with a different priority do not change
        // it, because the importance of an existing channel cannot be changed by the app.
        if (mChannel == null) {
            // 새 채널 만들기. 실제 안드로이드 8.0 의 priority 값은 + 3 해서 해주면 된다.
            final NotificationChannel channel = new NotificationChannel(channelId, mContext.getString(R.string.pp_noti_channel_name), pushContainer.getPriority() + 3);

            // 진동 설정
            channel.enableVibration(true);

            // led 설정
            channel.enableLights(true);

            // 보안 설정
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            // 앱의 아이템 카운트 설정
            channel.setShowBadge(true);

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A non-empty URL takes precedence over the resource name. When both are empty the result is
     * null, and the callers then fall back or leave the image unchanged.
     */
    private Bitmap getBitmapByUri(final String iconUrl, final String iconResource) {
        final Bitmap bitmap;

        if (!TextUtils.isEmpty(iconUrl)) {
            bitmap = PPImageUtil.getBitmapByUri(iconUrl);

        } else if (!TextUtils.isEmpty(iconResource)) {
            final int iconId = mContext.getResources().getIdentifier(iconResource, "drawable", mContext.getPackageName());
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), iconId);

        } else {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Produces a 1x1 bitmap that the image view stretches into a solid background. Alpha is
     * dropped by Color.rgb and RGB_565, so 0x80FF0000 gives an opaque red pixel. Exactly 0 counts
     * as "no color".
     */
    private Bitmap convertColorToBitmap(final int color) {
        final int width = 1;
        final int height = 1;
        final Bitmap bitmap;
        if (color != 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixel(0, 0, Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
        } else {
            bitmap = null;
        }
        return bitmap;
    }

}
