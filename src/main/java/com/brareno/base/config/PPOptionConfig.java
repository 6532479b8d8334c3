/*
 * Collects the crack-tool check, VM allowance and log level settings in a Builder, then apply()
 * pushes only the values that were set into PPDataCacheManager and the logger. The static readers
 * fetch the cached flags later, defaulting to true when apply never stored them.
 */
package com.brareno.base.config;

import android.util.Log;

import com.brareno.base.logger.PPLoggerImpl;
import com.brareno.base.manager.PPDataCacheManager;

import java.util.Map;

/**
 * 로그옵션별 처리
 */
public class PPOptionConfig implements PPConfigAdapter {
	public static final String CHECK_CRACK_TOOLS = "android_check_crack_tools";
	public static final String ALLOW_VM = "allow_vm";
	public static final String LOG_LEVEL = "log_level";

	private final Builder configBuilder;

	PPOptionConfig(Builder configBuilder) {
		this.configBuilder = configBuilder;
	}

	@Override
	public void apply() {
		// Unset Boolean fields stay null and are left unwritten by apply.
		if (configBuilder.mCheckCrackTools != null) {
			PPDataCacheManager.putBoolean(CHECK_CRACK_TOOLS, configBuilder.mCheckCrackTools);
		}

		if (configBuilder.mAllowVm != null) {
			PPDataCacheManager.putBoolean(ALLOW_VM, configBuilder.mAllowVm);
		}

		if (configBuilder.mLogLevel != null) {
			PPLoggerImpl.setLogLevel(configBuilder.mLogLevel);
		}
	}

	public static boolean checkCrackApp() {
		return PPDataCacheManager.getBoolean(CHECK_CRACK_TOOLS, true);
	}

	public static boolean allowVm() {
		return PPDataCacheManager.getBoolean(ALLOW_VM, true);
	}

	public static class Builder extends PPConfigBuilder<PPOptionConfig> {

		private Boolean mCheckCrackTools;
		private Boolean mAllowVm;
		private Integer mLogLevel;

		public Builder setCheckCrackApp(boolean checkCrackApp) {
			mCheckCrackTools = checkCrackApp;
			return this;
		}

		public Builder setAllowVm(boolean allowVm) {
			mAllowVm = allowVm;
			return this;
		}

		/**
		 * 0 maps to Log.DEBUG (3) and 1 to Log.ERROR (6); any other value is used as given, so
		 * passing 3 also yields DEBUG.
		 */
		public Builder setLogLevel(int logLevel) {
			if (logLevel == 0) {
				mLogLevel = Log.DEBUG;
			} else if (logLevel == 1) {
				mLogLevel = Log.ERROR;
			} else {
				mLogLevel = logLevel;
			}
			return this;
		}

		@Override
		public Builder setConfigMap(Map<String, Object> exConfig) {
			// Values are cast directly: a non-Integer or non-Boolean value throws
			// ClassCastException, and a present key with a null value fails when unboxed.
			if (exConfig.containsKey(LOG_LEVEL)) {
				setLogLevel((Integer) exConfig.get(LOG_LEVEL));
			}

			if (exConfig.containsKey(CHECK_CRACK_TOOLS)) {
				setCheckCrackApp((Boolean) exConfig.get(CHECK_CRACK_TOOLS));
			}

			if (exConfig.containsKey(ALLOW_VM)) {
				setAllowVm((Boolean) exConfig.get(ALLOW_VM));
			}

			return this;
		}

		@Override
		public PPOptionConfig build() {
			return new PPOptionConfig(this);
		}
	}
}
