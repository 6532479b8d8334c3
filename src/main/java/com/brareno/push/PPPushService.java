/*
 * Receives Firebase Cloud Messaging messages, initializes the base module with the service as
 * context, and passes the "message" data entry to PPPushImpl.notifyPush tagged as "remote".
 */
package com.brareno.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brareno.base.PPBase;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.push.internal.PPPushImpl;

import java.util.Map;

public class PPPushService extends FirebaseMessagingService {
	private static PPLogger logger = PPLoggerFactory.getLogger(PPPushService.class);

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		logger.d("From: %s", remoteMessage.getFrom());

		// Runs on every message, because the service can receive a push without any app screen
		// having started first.
		PPBase.Factory.getInstance().initialize(this);

		// A data map without a "message" key gives null, and notifyPush returns at once on null.
		Map<String, String> dataMap = remoteMessage.getData();
		((PPPushImpl) PPPush.Factory.getInstance()).notifyPush(this, dataMap.get("message"), "remote");
	}
}
