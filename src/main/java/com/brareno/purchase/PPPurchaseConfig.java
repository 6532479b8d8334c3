/*
 * Holds the purchase settings (target store, Onestore app id and the retry-after-login flag) and
 * builds them either from setters or from a key/value map. The settings take effect only when
 * apply() writes them into PPDataCacheManager, so build() must be followed by apply(). The static
 * getters read back from that cache with their own defaults, so they reflect only values applied
 * earlier.
 */
package com.brareno.purchase;

import android.text.TextUtils;

import com.brareno.base.config.PPConfigAdapter;
import com.brareno.base.config.PPConfigBuilder;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.purchase.model.PPStore;

import java.util.Map;

public class PPPurchaseConfig implements PPConfigAdapter {

	public static final String STORE = "android_target_market";
	public static final String ONESTORE_APP_ID = "android_tstore_application_id";
	public static final String USE_RETRY_UNFINISHED_PURCHASE_ONLOGIN = "use_retry_unfinished_purchase_onlogin";

	private final Builder configBuilder;

	PPPurchaseConfig(Builder configBuilder) {
		this.configBuilder = configBuilder;
	}

	public static class Builder extends PPConfigBuilder<PPPurchaseConfig> {

		private PPStore mStore;
		private String mOnestoreAppId;
		/**
		 * Boxed so that null means "not set", and apply() then leaves any cached flag untouched.
		 */
		private Boolean mUseRetryUnfinishedPurchaseOnlogin;

		public Builder() {
		}

		@Override
		public Builder setConfigMap(Map<String, Object> configMap) {
			// STORE may be an Integer used as an ordinal into PPStore.values() (0 picks the first
			// constant, and an out-of-range index throws ArrayIndexOutOfBoundsException), a String
			// constant name (unknown names make valueOf throw IllegalArgumentException), or a
			// PPStore, which the final cast handles.
			if (configMap.containsKey(STORE)) {
				Object o = configMap.get(STORE);
				if (o instanceof Integer) {
					int store = (Integer) o;
					setStore(PPStore.values()[store]);
				} else if (o instanceof String) {
					if ("TSTORE".equals(o)) {
						setStore(PPStore.TSTORE);
					} else {
						setStore(PPStore.valueOf((String) o));
					}
				} else {
					setStore((PPStore) o);
				}
			}
			if (configMap.containsKey(ONESTORE_APP_ID)) {
				setOnestoreAppId((String) configMap.get(ONESTORE_APP_ID));
			}
			if (configMap.containsKey(USE_RETRY_UNFINISHED_PURCHASE_ONLOGIN)) {
				// The value is unboxed into a boolean parameter, so a null entry under this key
				// throws NullPointerException.
				setUseRetryUnfinishedPurchaseOnlogin((Boolean) configMap.get(USE_RETRY_UNFINISHED_PURCHASE_ONLOGIN));
			}
			return this;
		}

		public Builder setStore(PPStore store) {
			mStore = store;
			return this;
		}

		public Builder setStore(int store) {
			mStore = PPStore.values()[store];
			return this;
		}

		public Builder setOnestoreAppId(String onestoreAppId) {
			mOnestoreAppId = onestoreAppId;
			return this;
		}

		/**
		 * whether if use retry unfinished purchases just after login.
		 */
		public Builder setUseRetryUnfinishedPurchaseOnlogin(boolean useRetryUnfinishedPurchaseOnLogin) {
			mUseRetryUnfinishedPurchaseOnlogin = useRetryUnfinishedPurchaseOnLogin;
			return this;
		}

		@Override
		public PPPurchaseConfig build() {
			return new PPPurchaseConfig(this);
		}
	}

	@Override
	public void apply() {
		// Only values that were set (and, for the app id, not empty) are written, so anything left
		// unset keeps its previously cached value.
		if (configBuilder.mStore != null) {
			PPDataCacheManager.putString(STORE, configBuilder.mStore.name());
		}
		if (!TextUtils.isEmpty(configBuilder.mOnestoreAppId)) {
			PPDataCacheManager.putString(ONESTORE_APP_ID, configBuilder.mOnestoreAppId);
		}
		if (configBuilder.mUseRetryUnfinishedPurchaseOnlogin != null) {
			PPDataCacheManager.putBoolean(USE_RETRY_UNFINISHED_PURCHASE_ONLOGIN,
					configBuilder.mUseRetryUnfinishedPurchaseOnlogin);
		}
	}

	public static PPStore getStore() {
		// Reverses apply()'s name() write through valueOf, and falls back to GOOGLEPLAY when
		// nothing has been cached.
		return PPStore.valueOf(PPDataCacheManager.getString(STORE, PPStore.GOOGLEPLAY.name()));
	}

	public static String getOnestoreAppId() {
		return PPDataCacheManager.getString(ONESTORE_APP_ID, null);
	}

	public static boolean useRetryUnfinishedPurchaseOnlogin() {
		// Defaults to true when apply() never stored the flag.
		return PPDataCacheManager.getBoolean(USE_RETRY_UNFINISHED_PURCHASE_ONLOGIN, true);
	}
}
