/*
 * Sets the launcher badge count at once or after a delay. An immediate count is broadcast as a
 * badge-update intent and cached. A delayed count schedules an RTC alarm broadcasting to
 * PPReceiver and saves the count and fire time as JSON. Every setBadgeCount call first cancels any
 * pending alarm and clears that JSON, so at most one delayed badge is outstanding. reRegisterBadge
 * reads the JSON back and reschedules with the time left, or cancels if it has passed.
 */
package com.brareno.badge.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import com.brareno.PPReceiver;
import com.brareno.app.util.PPAppUtil;
import com.brareno.badge.PPBadge;
import com.brareno.badge.model.BadgeSaveData;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;

public class PPBadgeImpl implements PPBadge {
    private static PPLogger logger = PPLoggerFactory.getLogger(PPBadge.class);

    /**
     * The same request code and action let cancelBadgeCount locate the PendingIntent that
     * setBadgeCount created.
     */
    private static final int REQ_BADGE_CODE = 2488;

    public static final String ACTION_BADGE = "com.brareno.badge";

    private static final String KEY_BADGE_COUNT = "pp_badge_count";

    private static final String KEY_BADGE = "pp_badge";

    @Override
    public void setBadgeCount(Context context, int count, long intervalTime) {
        logger.i("setBadgeCount, count : %d, intervalTime : %d", count, intervalTime);
        cancelBadgeCount(context);

        // Only an exact zero delay notifies at once; any other value, including a negative one,
        // goes through the alarm path.
        if (intervalTime == 0) {
            notifyBadgeCount(context, count);
        } else {
            Intent i = new Intent(context, PPReceiver.class);
            i.setAction(ACTION_BADGE);
            i.putExtra("badge_count", count);

            // FLAG_CANCEL_CURRENT replaces any matching PendingIntent so the new count extra is
            // delivered.
            PendingIntent pi = PendingIntent.getBroadcast(context, REQ_BADGE_CODE, i, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Absolute fire time, e.g. now 1,000,000 ms plus 60,000 ms gives 1,060,000, saved so
            // the remaining delay can be recomputed later.
            long aliveTime = System.currentTimeMillis() + intervalTime;
            am.set(AlarmManager.RTC, aliveTime, pi);

            saveBadgeData(count, aliveTime);
        }
    }

    @Override
    public int getBadgeCount() {
        // Reflects only counts already sent by notifyBadgeCount, or 0; a scheduled count is not
        // counted until it fires.
        return PPDataCacheManager.getInt(KEY_BADGE_COUNT, 0);
    }

    private void cancelBadgeCount(Context context) {
        logger.i("cancelBadge");
        Intent i = new Intent(context, PPReceiver.class);
        i.setAction(ACTION_BADGE);

        // Cancels any pending badge alarm without creating a new one
        PendingIntent pending = PendingIntent.getBroadcast(context, REQ_BADGE_CODE, i, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            pending.cancel();
        }
        // Clearing the saved JSON keeps reRegisterBadge from restoring a cancelled alarm.
        PPDataCacheManager.remove(KEY_BADGE);
    }

    public void notifyBadgeCount(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", PPAppUtil.getLauncherClassName(context));
        intent.putExtra("badge_count", count);

        context.sendBroadcast(intent);
        PPDataCacheManager.putInt(KEY_BADGE_COUNT, count);
        // Removing the saved JSON marks that no delayed badge is pending anymore.
        PPDataCacheManager.remove(KEY_BADGE);
    }

    public void reRegisterBadge(Context context) {
        BadgeSaveData badgeData = getBadgeData();

        if (badgeData != null) {
            // Remaining delay, e.g. saved 1,060,000 at now 1,030,000 gives 30,000 ms.
            long intervalTime = badgeData.getAliveTime() - System.currentTimeMillis();

            // A remaining time of exactly 0 falls to setBadgeCount, which then notifies
            // immediately.
            if (intervalTime < 0) {
                cancelBadgeCount(context);
            } else {
                setBadgeCount(context, badgeData.getCount(), intervalTime);
            }
        }
    }

    private void saveBadgeData(int count, long aliveTime) {
        String badgeJson = PPGsonManager.getInstance().toJson(new BadgeSaveData(count, aliveTime));
        PPDataCacheManager.putString(KEY_BADGE, badgeJson);
    }

    private BadgeSaveData getBadgeData() {
        String badgeData = PPDataCacheManager.getString(KEY_BADGE, null);

        if (badgeData != null) {
            // The anonymous TypeToken subclass keeps the generic type so Gson can rebuild
            // BadgeSaveData.
            return PPGsonManager.getInstance().fromJson(badgeData, new TypeToken<BadgeSaveData>() {
            }.getType());
        } else {
            return null;
        }
    }

}
