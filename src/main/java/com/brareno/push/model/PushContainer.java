/*
 * Parses one push-message JSON object into notification settings and exposes them through getters
 * for the code that builds the notification. The constructor does all parsing once, so the fields
 * are fixed afterward. Color strings are kept raw and turned into ARGB ints only when a color
 * getter is called. isAvailable tells callers whether the type, title and content needed for
 * display are present. isCustomView tells them whether the colors or banner images differ from the
 * built-in defaults.
 */
package com.brareno.push.model;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.brareno.app.util.PPAppUtil;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.device.model.LocalCd;
import com.brareno.device.util.PPDeviceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushContainer {
	private static PPLogger logger = PPLoggerFactory.getLogger(PushContainer.class);
    /**
     * Hex strings in AARRGGBB order, as argb reads them; isCustomView compares incoming colors to
     * these by exact string equality.
     */
    private static final String PP_GCM_COLOR_BG_DEFAULT = "FF000000";
    private static final String PP_GCM_COLOR_CONTENT_DEFAULT = "FFAAAAAA";
    private static final String PP_GCM_COLOR_TITLE_DEFAULT = "FFFFFFFF";
    /**
     * Base key for the title; the localized keys add a dot and the LocalCd value concatenated as a
     * string.
     */
    private static final String PP_GCM_TITLE_WORD = "title";
    private static final String PP_GCM_CONTENT_WORD = "content";
    private final Context mContext;
    private long mId;
    private String mType;
    private String mTitle;
    private String mContent;
    private String mUrl;
    private String mNotifyBgColorStr;
    private String mTitleColorStr;
    private String mContentColorStr;
    private String mGcmNotificationLargeIcon;
    private String mNotifyBgImageUrl;
    private String mNotifyTopBgImageUrl;
    private String mExtraInfo;
    // sound | vibrate
    private int mDefaults = NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE;
    /**
     * Vibration pattern in milliseconds returned by getVibrates; it is replaced only when the
     * vibrate bit is set in mDefaults and the message or the app metadata supplies a pattern.
     */
    private long[] mVibrates = new long[]{500, 500};
    /**
     * Light settings as {color, onMs, offMs}; they are replaced only when the lights bit is set
     * and the message gives exactly three comma-separated values.
     */
    private int[] mLights = new int[]{0xFFFFFFFF, 0, 0};
    private boolean mOnGoing = false;
    private boolean mAutoCancel = true;
    private boolean mOnlyAlertOnce = true;
    private int mPriority = 0;
    private int mBadge = 0;
    private boolean mIncr = false;

    public PushContainer(Context context, JSONObject pushMsg) {
        mContext = context;
        setPushMessage(pushMsg);
    }

    private void setPushMessage(JSONObject pushMsg) {
        mId = pushMsg.optLong("id", 0L);
        mType = pushMsg.optString("type", null);

        // A plain title key takes priority over the localized keys. Only when it is absent are
        // title.<locale> and content.<locale> read for the device locale, and any locale other
        // than the three listed falls back to the English keys.
        if (!pushMsg.has(PP_GCM_TITLE_WORD)) {
            LocalCd localCd = PPDeviceUtil.getLocaleCode();
            if (LocalCd.KOR == localCd) {
                mTitle = pushMsg.optString(PP_GCM_TITLE_WORD + "." + LocalCd.KOR, null);
                mContent = pushMsg.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.KOR, null);
            } else if (LocalCd.JPN == localCd) {
                mTitle = pushMsg.optString(PP_GCM_TITLE_WORD + "." + LocalCd.JPN, null);
                mContent = pushMsg.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.JPN, null);
            } else if (LocalCd.ZHO == localCd) {
                mTitle = pushMsg.optString(PP_GCM_TITLE_WORD + "." + LocalCd.ZHO, null);
                mContent = pushMsg.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.ZHO, null);
            } else {    // default 영어
                // Unlike the other branches this has no null default, so a missing English title
                // gives an empty string; isAvailable rejects both empty and null.
                mTitle = pushMsg.optString(PP_GCM_TITLE_WORD + "." + LocalCd.ENG);
                mContent = pushMsg.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.ENG, null);
            }

        } else {
            // Here a missing content key gives an empty string, which isAvailable treats as
            // unavailable.
            mTitle = pushMsg.optString(PP_GCM_TITLE_WORD);
            mContent = pushMsg.optString(PP_GCM_CONTENT_WORD);
        }
        mUrl = pushMsg.optString("url", null);

        // Missing colors fall back to the defaults, which keeps isCustomView false unless
        // something else differs.
        mNotifyBgColorStr = pushMsg.optString("noti_bg_color", PP_GCM_COLOR_BG_DEFAULT);
        mTitleColorStr = pushMsg.optString("title_color", PP_GCM_COLOR_TITLE_DEFAULT);
        mContentColorStr = pushMsg.optString("content_color", PP_GCM_COLOR_CONTENT_DEFAULT);
        mGcmNotificationLargeIcon = pushMsg.optString("gcm_notification_large_icon", null);

        mNotifyBgImageUrl = pushMsg.optString("noti_bg_image_url", null);
        mNotifyTopBgImageUrl = pushMsg.optString("noti_top_bg_image_url", null);
        mExtraInfo = pushMsg.optString("extra_info", null);

        // When present, defaults replaces the sound-and-vibrate default entirely: "sound|light"
        // gives DEFAULT_SOUND | DEFAULT_LIGHTS, and a string with no recognized token sets
        // mDefaults to 0.
        String defaults = pushMsg.optString("defaults");
        if (!TextUtils.isEmpty(defaults)) {
            String[] opts = defaults.split("\\|");
            logger.d("defaults : %s, %d", defaults, opts.length);
            int options = 0;
            for (String opt : opts) {
                // "all" ends the loop and overrides the bits already collected, since DEFAULT_ALL
                // covers them.
                if (opt.trim().equals("all")) {
                    options = Notification.DEFAULT_ALL;
                    break;
                } else if (opt.trim().equals("vibrate")) {
                    options = options | NotificationCompat.DEFAULT_VIBRATE;
                } else if (opt.trim().equals("sound")) {
                    options = options | NotificationCompat.DEFAULT_SOUND;
                } else if (opt.trim().equals("light")) {
                    options = options | NotificationCompat.DEFAULT_LIGHTS;
                }
            }

            mDefaults = options;
            logger.d("notification options receive : %s", mDefaults);
        }

        // This runs after defaults is parsed, so a custom vibration pattern is read only when the
        // final flags include vibrate.
        if ((mDefaults & NotificationCompat.DEFAULT_VIBRATE) != 0) {
            // A vibrates array in the message wins over the app metadata value; with neither, the
            // default pattern stays.
            JSONArray arr = pushMsg.optJSONArray("vibrates");
            if (arr != null) {
                mVibrates = new long[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    mVibrates[i] = arr.optLong(i);
                    logger.d("vibrate %d : %d", i, mVibrates[i]);
                }

            } else {
                String pushVibrate = PPAppUtil.getAppMetadata(mContext, "push_vibrate");
                if (!TextUtils.isEmpty(pushVibrate)) {
                    // The metadata value is JSON text that Gson parses into a long array, e.g.
                    // "[0,300,200,300]".
                    mVibrates = PPGsonManager.getInstance().fromJson(pushVibrate, long[].class);
                }
            }
        }

        if ((mDefaults & NotificationCompat.DEFAULT_LIGHTS) != 0) {
            String lights = pushMsg.optString("lights");
            if (!TextUtils.isEmpty(lights)) {
                // The expected form is color,onMs,offMs: "FF336699,1000,500" gives {0xFF336699,
                // 1000, 500}. Any other count of parts leaves the default.
                String[] opts = lights.split("\\,");
                if (opts.length == 3) {
                    mLights = new int[]{
                            argb(opts[0]), // color
                            Integer.parseInt(opts[1]),      // onMs
                            Integer.parseInt(opts[2])       // offMs
                    };
                }
            }
        }

        // Only the exact string "true" turns a flag on, so ongoing defaults to off while
        // auto_cancel and only_alert_once default to on.
        mOnGoing = pushMsg.optString("ongoing", "false").equals("true");
        mAutoCancel = pushMsg.optString("auto_cancel", "true").equals("true");
        mOnlyAlertOnce = pushMsg.optString("only_alert_once", "true").equals("true");

        // Unrecognized or missing priority names map to PRIORITY_DEFAULT.
        String priority = pushMsg.optString("priority", "default");
        if ("max".equals(priority)) {
            mPriority = NotificationCompat.PRIORITY_MAX;
        } else if ("high".equals(priority)) {
            mPriority = NotificationCompat.PRIORITY_HIGH;
        } else if ("low".equals(priority)) {
            mPriority = NotificationCompat.PRIORITY_LOW;
        } else if ("min".equals(priority)) {
            mPriority = NotificationCompat.PRIORITY_MIN;
        } else {
            mPriority = NotificationCompat.PRIORITY_DEFAULT;
        }

        // optInt yields 0 when badge is missing or not numeric.
        mBadge = pushMsg.optInt("badge");
        mIncr = pushMsg.optString("incr", "false").equals("true");
    }

    /**
     * Reads the first eight characters as four hex byte pairs in AARRGGBB order: "80336699"
     * becomes 0x80<<24 | 0x33<<16 | 0x66<<8 | 0x99 = 0x80336699. The input must hold at least
     * eight hex characters, and an empty string yields 0.
     */
    private int argb(String colorStr) {
        if (!colorStr.isEmpty()) {
            return (Integer.parseInt(colorStr.substring(0, 2), 16) & 0xff) << 24 |
                    (Integer.parseInt(colorStr.substring(2, 4), 16) & 0xff) << 16 |
                    ((Integer.parseInt(colorStr.substring(4, 6), 16)) & 0xff) << 8 |
                    ((Integer.parseInt(colorStr.substring(6, 8), 16)) & 0xff);
        }

        return 0;
    }

    /**
     * Callers should check this before the HTML getters, which dereference mTitle and mContent.
     */
    public boolean isAvailable() {
        return !TextUtils.isEmpty(mType) && !TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mContent);
    }

    public long getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public CharSequence getTitleForHtml() {
        // Text is parsed as HTML only when it contains both "<" and "</", so a title like "a < b"
        // stays plain.
        return mTitle.contains("<") && mTitle.contains("</") ? Html.fromHtml(mTitle) : mTitle;
    }

    public CharSequence getContentForHtml() {
        return mContent.contains("<") && mContent.contains("</") ? Html.fromHtml(mContent) : mContent;
    }

    public boolean isCustomView() {
        // 설정된 배경색과 글자색이 기본 값이 아닌 경우
        if (!PP_GCM_COLOR_BG_DEFAULT.equals(mNotifyBgColorStr)
                || !PP_GCM_COLOR_TITLE_DEFAULT.equals(mTitleColorStr)
                || !PP_GCM_COLOR_CONTENT_DEFAULT.equals(mContentColorStr)) {
            return true;

            // 배너 설정된 이미지가 있는 경우 CustomView 가 필요함.
        } else if (!TextUtils.isEmpty(mNotifyBgImageUrl)
                || !TextUtils.isEmpty(mNotifyTopBgImageUrl)) {
            return true;
        }

        return false;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isOnGoing() {
        return mOnGoing;
    }

    public boolean isAutoCancel() {
        return mAutoCancel;
    }

    public boolean isOnlyAlertOnce() {
        return mOnlyAlertOnce;
    }

    public int getPriority() {
        return mPriority;
    }

    public int getDefaults() {
        return mDefaults;
    }

    public long[] getVibrates() {
        return mVibrates;
    }

    public int[] getLights() {
        return mLights;
    }

    /**
     * Converts on every call, so the stored string must meet argb's length rule.
     */
    public int getNotifyBgColor() {
        return argb(mNotifyBgColorStr);
    }

    public int getTitleColor() {
        return argb(mTitleColorStr);
    }

    public int getContentColor() {
        return argb(mContentColorStr);
    }

    public String getGcmNotificationLargeIcon() {
        return mGcmNotificationLargeIcon;
    }

    public String getNotifyBgImageUrl() {
        return mNotifyBgImageUrl;
    }

    public String getNotifyTopBgImageUrl() {
        return mNotifyTopBgImageUrl;
    }

    public String getExtraInfo() {
        return mExtraInfo;
    }

    public int getBadge() {
        return mBadge;
    }

    public boolean isIncr() {
        return mIncr;
    }
}
