/*
 * Base for config builders: each builds one PPConfigAdapter, reads a key/value map, and returns to
 * the parent PPConfig.Builder through and().
 */
package com.brareno.base.config;

import com.brareno.PPConfig;

import java.util.Map;

public abstract class PPConfigBuilder<C extends PPConfigAdapter> {

	private PPConfig.Builder mConfig;

	public void setBuilder(PPConfig.Builder config) {
		mConfig = config;
	}

	public PPConfig.Builder and() {
		return mConfig;
	}

	public abstract C build();

	public abstract PPConfigBuilder setConfigMap(Map<String, Object> exConfig);

}
