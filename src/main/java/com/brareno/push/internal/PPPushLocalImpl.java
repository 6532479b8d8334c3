/*
 * Schedules local pushes as AlarmManager broadcasts to PPReceiver with ACTION_PUSH_LOCAL. It also
 * keeps a JSON map of pending pushes, keyed by id, in PPDataCacheManager. registerPush saves each
 * entry with its absolute fire time, and cancelPush removes it. The saved map lets reRegisterPush
 * schedule the pending pushes again and cancelAllPush clear them all. A local allow flag is kept
 * as a string.
 */
package com.brareno.push.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import com.brareno.PPReceiver;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.push.PPPushLocal;
import com.brareno.push.model.PushSaveData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PPPushLocalImpl implements PPPushLocal {

	private static PPLogger logger = PPLoggerFactory.getLogger(PPPushLocal.class);

	private static final String KEY_LOCAL_PUSH_ALLOW = "isLocalPushAllow";
	private static final String KEY_LOCAL_PUSH = "pp_local_push_msg";

	public static final String ACTION_PUSH_LOCAL = "com.brareno.push.local";

	@Override
	public void setPushAllow(boolean allow) {
		logger.i("updatePushAllow, allow : %b", allow);
		PPDataCacheManager.putString(KEY_LOCAL_PUSH_ALLOW, Boolean.toString(allow));
	}

	@Override
	public boolean isPushAllow() {
		// Allowed when nothing is stored, so removePushAllow brings back the default; any stored
		// value other than "true" means not allowed.
		return "true".equals(PPDataCacheManager.getString(KEY_LOCAL_PUSH_ALLOW, "true"));
	}

	public void removePushAllow() {
		PPDataCacheManager.remove(KEY_LOCAL_PUSH_ALLOW);
	}

	@Override
	public void registerPush(Context context, int pushId, long intervalTime, String jsonMessage) {
		logger.i("registerPush, pushId : %d, intervalTime : %d, jsonMessage : %s", pushId, intervalTime, jsonMessage);
		try {
			// The id is written into the message JSON; if jsonMessage is not valid JSON, the error
			// is logged and the raw string is used.
			JSONObject message = new JSONObject(jsonMessage);
			message.put("id", pushId);
			jsonMessage = message.toString();
		} catch (JSONException e) {
			logger.e("invalid jsonMessage format: ", e);
		}
		Intent i = new Intent(context, PPReceiver.class);
		i.setAction(ACTION_PUSH_LOCAL);
		i.putExtra("push_id", pushId);
		i.putExtra("message", jsonMessage);

		// The push id as request code gives one PendingIntent per id, and FLAG_CANCEL_CURRENT
		// replaces an earlier one, so registering an id again reschedules it. Extras do not count
		// when intents are matched, so cancelPush can find it without them.
		PendingIntent pi = PendingIntent.getBroadcast(context, pushId, i, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// The relative interval becomes an absolute wall-clock time, for example 60000 ms after
		// now, and that absolute time is what gets saved.
		long aliveTime = System.currentTimeMillis() + intervalTime;
		am.set(AlarmManager.RTC_WAKEUP, aliveTime, pi);

		logger.d("Local push registered , pushId : %d, intervalTime :%d, jsonMessage %s", pushId, intervalTime, jsonMessage);
		savePushMsg(pushId, aliveTime, jsonMessage);
	}

	@Override
	public void cancelPush(Context context, int pushId) {
		logger.i("cancelPush, pushId : %d", pushId);
		Intent i = new Intent(context, PPReceiver.class);
		i.setAction(ACTION_PUSH_LOCAL);

		// The alarm of an existing pending intent for this push is cancelled, so it no longer fires
		PendingIntent pending = PendingIntent.getBroadcast(context, pushId, i, PendingIntent.FLAG_NO_CREATE);
		// Null when no matching PendingIntent exists; then only the saved entry is removed.
		if (pending != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
			pending.cancel();
		}

		logger.d("Local push cancel, pushId : %d", pushId);
		// The saved entry is removed whether or not an alarm was found.
		removePushMsg(pushId);
	}

	public void reRegisterPush(Context context) {
		Map<Integer, PushSaveData> pushList = getPushMsg();

		// cancelPush and registerPush each reload and rewrite the cache, so changes to it do not
		// touch this map being iterated.
		for (Integer pushId : pushList.keySet()) {
			PushSaveData pushData = pushList.get(pushId);
			// Remaining time comes from the saved absolute time; entries already past are
			// cancelled, and the rest are scheduled again with the time left, which lands back on
			// about the same fire time.
			long intervalTime = pushData.getAliveTime() - System.currentTimeMillis();
			if (intervalTime < 0) {
				cancelPush(context, pushId);
				continue;
			}
			registerPush(context, pushId, intervalTime, pushData.getJsonMessage());
		}
	}

	public void cancelAllPush(Context context) {
		Map<Integer, PushSaveData> pushList = getPushMsg();
		// Each id is cancelled in turn, leaving an empty saved map.
		for (Integer pushId : pushList.keySet()) {
			cancelPush(context, pushId);
		}
	}

	/**
	 * Read, change, write: an existing entry for the same id is replaced.
	 */
	private void savePushMsg(int pushId, long aliveTime, String jsonMessage) {
		Map<Integer, PushSaveData> pushList = getPushMsg();
		pushList.put(pushId, new PushSaveData(pushId, aliveTime, jsonMessage));

		String pushListJson = PPGsonManager.getInstance().toJson(pushList);
		PPDataCacheManager.putString(KEY_LOCAL_PUSH, pushListJson);
	}

	public void removePushMsg(int pushId) {
		Map<Integer, PushSaveData> pushList = getPushMsg();
		pushList.remove(pushId);

		String pushListJson = PPGsonManager.getInstance().toJson(pushList);
		PPDataCacheManager.putString(KEY_LOCAL_PUSH, pushListJson);
	}

	private Map<Integer, PushSaveData> getPushMsg() {
		String pushListJson = PPDataCacheManager.getString(KEY_LOCAL_PUSH, null);
		// With nothing stored, an empty map is returned; Gson turns the JSON object's string keys
		// back into Integer ids.
		return pushListJson == null ? new HashMap<Integer, PushSaveData>() : PPGsonManager.getInstance().fromJson(pushListJson, new TypeToken<Map<Integer, PushSaveData>>() {
		}.getType());
	}
}
