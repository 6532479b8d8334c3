/*
 * Stores the screen and CS board orientation choices in PPDataCacheManager when apply() runs, and
 * lets any code read them back through static getters. The Builder normalizes each requested
 * ActivityInfo orientation and keeps it null until set, so apply() writes only the fields a caller
 * chose.
 */
package com.brareno.base.config;

import android.content.pm.ActivityInfo;

import com.brareno.base.manager.PPDataCacheManager;

import java.util.Map;

/**
 * <pre>
 *  클래스 설명 : 화면값 가져오기
 * </pre>
 */
public class PPScreenConfig implements PPConfigAdapter {

	public static final String ORIENTATION = "android_screen_orientation";
	public static final String CSBOARD_ORIENTATION = "android_csboard_orientation";

	private final Builder configBuilder;

	PPScreenConfig(Builder configBuilder) {
		this.configBuilder = configBuilder;
	}

	@Override
	public void apply() {
		if (configBuilder.mOrientation != null) {
			PPDataCacheManager.putInt(ORIENTATION, configBuilder.mOrientation);
		}

		if (configBuilder.mCsboardOrientation != null) {
			PPDataCacheManager.putInt(CSBOARD_ORIENTATION, configBuilder.mCsboardOrientation);
		}
	}

	public static int getOrientation() {
		// The default 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so an orientation that was
		// never applied reads as landscape.
		return PPDataCacheManager.getInt(PPScreenConfig.ORIENTATION, 0);
	}

	public static int getCsboardOrientation() {
		return PPDataCacheManager.getInt(PPScreenConfig.CSBOARD_ORIENTATION, 0);
	}

	public static class Builder extends PPConfigBuilder<PPScreenConfig> {

		private Integer mOrientation;
		private Integer mCsboardOrientation;

		/**
		 * LANDSCAPE (0) and PORTRAIT (1) are kept, USER (2) and SENSOR_LANDSCAPE (6) both become
		 * SENSOR_LANDSCAPE, and any other value, such as SENSOR_PORTRAIT (7), passes through
		 * unchanged; for example, 2 is stored as 6.
		 */
		public Builder setOrientation(int orientation) {
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation) {
				mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_USER || ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == orientation) {
				mOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			} else {
				mOrientation = orientation;
			}
			return this;
		}

		/**
		 * Uses the same mapping as setOrientation but fills the CS board field.
		 */
		public Builder setCsboardOrientation(int orientation) {
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				mCsboardOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation) {
				mCsboardOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_USER || ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == orientation) {
				mCsboardOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			} else {
				mCsboardOrientation = orientation;
			}
			return this;
		}

		@Override
		public Builder setConfigMap(Map<String, Object> exConfig) {
			// Integer values are cast directly, so a wrong type throws ClassCastException and a
			// null value fails on unboxing.
			if (exConfig.containsKey(ORIENTATION)) {
				setOrientation((Integer) exConfig.get(ORIENTATION));
			}

			if (exConfig.containsKey(CSBOARD_ORIENTATION)) {
				setCsboardOrientation((Integer) exConfig.get(CSBOARD_ORIENTATION));
			}

			return this;
		}

		@Override
		public PPScreenConfig build() {
			return new PPScreenConfig(this);
		}

	}
}
