/*
 * Handles push messages on arrival and on click. notifyPush parses the message, shows a badge when
 * logged in, stores any reward, passes the push info to the received listener on the main thread
 * and posts a notification if checkReceive allows. clickPush records the click, fires the clicked
 * listener, sends a stored reward, then opens an ad URL or brings the app forward. State passes
 * between calls through PPDataCacheManager keys. setReward writes the reward and sendReward
 * consumes it; clickPush writes the click info and id, and getPushClickInfo and
 * getAndRemovePushClickId each clear them on read.
 */
package com.brareno.push.internal;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brareno.app.util.PPAppUtil;
import com.brareno.auth.PPAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.util.PPWebUtil;
import com.brareno.eula.PPEula;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.PPPushRemote;
import com.brareno.push.api.PPPushApi;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PPPushImpl implements PPPush {

	private static PPLogger logger = PPLoggerFactory.getLogger(PPPush.class);

	/**
	 * The reward entry lasts until the server accepts it; the click entries last until they are
	 * read once.
	 */
	private static final String KEY_PUSH_REWARD_INFO = "pp_push_reward_info";
	private static final String KEY_PUSH_CLICK_INFO = "pp_push_click_info";
	private static final String KEY_PUSH_CLICK_ID = "pp_push_click_id";

	public static final String ACTION_PUSH_CLICK = "com.brareno.push.click";

	/**
	 * Both listeners are replaced by their setters, and passing null turns them off.
	 */
	private PPCallback<String> receivedListener;
	private PPCallback<Void> clickedListener;

	@Override
	public void cancelNotification(Context context, String pushType) {
		logger.i("cancelNotification, pushType : %s", pushType);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!TextUtils.isEmpty(pushType)) {
			// Only a notification posted with this tag and id 0 is cancelled; a null or empty type
			// cancels all of the app's notifications.
			String notifyTag = context.getPackageName() + ":" + pushType;
			notificationManager.cancel(notifyTag, 0);
		} else {
			notificationManager.cancelAll();
		}
	}

	@Override
	public String getPushClickInfo() {
		logger.i("getPushClickInfoAndRemove");
		String pushClickInfo = PPDataCacheManager.getString(KEY_PUSH_CLICK_INFO, null);
		// Read once: a stored value is removed, so a second call returns null.
		if (!TextUtils.isEmpty(pushClickInfo)) {
			PPDataCacheManager.remove(KEY_PUSH_CLICK_INFO);
		}
		logger.i("getPushClickInfoAndRemove, pushClicnkInfo : %s", pushClickInfo);
		return pushClickInfo;
	}

	public void notifyPush(final Context context, String message, String from) {
		try {
			logger.d("Message Received : %s", message);

			// A null or empty message does nothing: no badge, reward or callback.
			if (TextUtils.isEmpty(message)) {
				return;
			}

			final PPPushMessage pushMessage = new PPPushMessage(context, from, message);

			// The badge goes up before the availability check, so even a message that is dropped
			// later can show a badge.
			if (checkBadge()) {
				pushMessage.showBadge();
			}
			// check reward
			setReward(message);
			// The reward was already stored above, so an unavailable reward message still leaves
			// reward info in the cache.
			if (!pushMessage.isAvailable()) {
				return;
			}

			// invoke callback
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The listener is read when the posted runnable runs on the main thread, not
					// when it is posted.
					if (receivedListener != null) {
						receivedListener.onSuccess(pushMessage.getPushInfo().toString());
					}
				}
			});

			// The received callback fires even when this check blocks the notification.
			if (checkReceive(pushMessage.getPushType(), from)) {
				pushMessage.generateNotification();
			}
		} catch (Throwable e) {
			// Any failure is logged and swallowed, so the caller never sees an exception.
			logger.e("Message Received Error : ", e);
		}
	}

	/**
	 * Stores a reward only for a message with "type" equal to "reward" and a non-empty
	 * "extra_info" string that parses as JSON holding a "reward" key. For example,
	 * {"type":"reward","extra_info":"{\"reward\":...}"} stores that reward value. Malformed JSON
	 * is logged and nothing is stored.
	 */
	private void setReward(String message) {
		try {
			JSONObject messageJson = new JSONObject(message);
			if (messageJson.has("type")
					&& messageJson.has("extra_info")
					&& messageJson.optString("type").equals("reward")) {
				String extraInfo = messageJson.optString("extra_info");

				if (!extraInfo.isEmpty()) {
					JSONObject extraJson = new JSONObject(extraInfo);

					if (extraJson.has("reward")) {
						PPDataCacheManager.putString(KEY_PUSH_REWARD_INFO, extraJson.optString("reward"));
					}
				}
			}
		} catch (JSONException e) {
			logger.e("Check Reward Error ", e);
		}
	}

	/**
	 * Drops a pending reward without telling the server.
	 */
	public void removeReward() {
		PPDataCacheManager.remove(KEY_PUSH_REWARD_INFO);
	}

	public void sendReward() {
		// The "" default means no reward is pending, and then nothing is sent.
		String rewardInfo = PPDataCacheManager.getString(KEY_PUSH_REWARD_INFO, "");
		if (!rewardInfo.isEmpty()) {
			try {
				JSONObject rewardJson = new JSONObject(rewardInfo);
				logger.i("reward info : " + rewardJson);

				// The push id comes from the stored reward JSON, and the whole stored string is
				// sent as reward_info.
				PPPushApi.requestPushReward(rewardJson.optString("push_id"), rewardInfo, new PPCallback<String>() {
					@Override
					public void onSuccess(String result) {
						logger.i("reward api result : " + result);
						// Cleared only on success, so after a failure a later sendReward sends the
						// same reward again.
						PPDataCacheManager.remove(KEY_PUSH_REWARD_INFO);
					}

					@Override
					public void onFail(PPException e) {
						logger.e("reward api result error! : " + e);
					}
				});
			} catch (JSONException e) {
				// Stored text that is not valid JSON stays in the cache.
				e.printStackTrace();
			}
		}
	}

	public void clickPush(Context context, String pushClickInfo) {
		try {
			// pushClickInfo must be JSON text; anything else ends in the catch below with nothing
			// stored.
			JSONObject pushClickJson = new JSONObject(pushClickInfo);
			long id = pushClickJson.optLong("id");
			// A click id is kept only for remote pushes with a non-zero id; local clicks store
			// only the info.
			if ("remote".equals(pushClickJson.optString("from")) && id != 0) {
				PPDataCacheManager.putLong(KEY_PUSH_CLICK_ID, id);
			}
			// Replaces any earlier click info not yet read.
			PPDataCacheManager.putString(KEY_PUSH_CLICK_INFO, pushClickJson.toString());

			if (clickedListener != null) {
				clickedListener.onSuccess(null);
			}

			// optString gives "" for a missing type, so this comparison never meets null.
			if (pushClickJson.optString("type").equals("reward")) {
				sendReward();
			}

			// 광고성 푸시일 때 URL값이 NULL이 아니면 URL로 이동
			if ("ad".equals(pushClickJson.optString("type"))) {
				String url = pushClickJson.optString("url");
				// An ad push with a URL opens it and returns, so the app is not brought forward;
				// an ad push without a URL falls through.
				if (!TextUtils.isEmpty(url)) {
					PPWebUtil.openUrlView(context.getApplicationContext(), url);
					return;
				}
			}
			// foreground 상태가 아니면 Activity를 CLEAR_TOP으로 실행
			if (!PPAppUtil.isAppForeground(context)) {
				PackageManager packageManager = context.getPackageManager();
				// CLEAR_TOP with SINGLE_TOP brings an existing launch activity to the front, and
				// NEW_TASK is needed because the start uses the application context.
				Intent i = packageManager.getLaunchIntentForPackage(context.getPackageName());
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.getApplicationContext().startActivity(i);
			}

		} catch (Throwable e) {
			logger.e("Click Push Error: ", e);
		}
	}

	public long getAndRemovePushClickId() {
		// Returns 0 when no remote click id is stored; a stored id is removed so it is returned
		// only once.
		long pushClickId = PPDataCacheManager.getLong(KEY_PUSH_CLICK_ID, 0);
		if (pushClickId != 0) {
			PPDataCacheManager.remove(KEY_PUSH_CLICK_ID);
		}
		return pushClickId;
	}

	/**
	 * 푸시 뱃지를 보여줄 것인지 체크하는 함수
	 */
	private boolean checkBadge() {
		return !TextUtils.isEmpty(PPAuth.Factory.getInstance().getAccessToken());// 로그인 상태일때만
	}

	/**
	 * 푸시를 받을 것인지 체크하는 함수
	 */
	private boolean checkReceive(String pushType, String from) {
		// Not logged in means no notification for any type.
		boolean check = false;
		if (!TextUtils.isEmpty(PPAuth.Factory.getInstance().getAccessToken())) {
			if ("ad".equals(pushType)) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				// Without the night term, ad pushes pass only from hour 8 through 21, so 21:59
				// passes while 22:00 and 07:59 fail; they then need the remote or local allow
				// flag.
				int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
				if (PPEula.Factory.getInstance().isAdvertiseNightTerm() || (currentHour >= 8 && currentHour <= 21)) {
					check = "remote".equals(from) ? PPPushRemote.Factory.getInstance().isPushAllow() : PPPushLocal.Factory.getInstance().isPushAllow();
				} else {
					check = false;
				}
			} else {
				// Non-ad remote pushes always pass; local ones need the local allow flag.
				check = "remote".equals(from) ? true : PPPushLocal.Factory.getInstance().isPushAllow();
			}
		}
		return check;
	}

	public void setOnReceivedListener(PPCallback<String> listener) {
		this.receivedListener = listener;
	}

	public void setOnClickedListener(PPCallback<Void> listener) {
		this.clickedListener = listener;
	}
}
