/*
 * Maintenance-status model holding an open flag, lists of disabled and non-kill app ids, and a
 * notice URL. Its lookups report whether a given app id appears in either list.
 */
package com.brareno.banner.api.model;

import com.brareno.network.api.model.YN;

import java.util.List;

public class Inspection {

	private YN openYn;
	private List<String> disableApps;
	private List<String> nonKillApps;
	private String notiUrl;

	public YN getOpenYn() {
		return openYn;
	}

	public void setOpenYn(YN openYn) {
		this.openYn = openYn;
	}

	public List<String> getDisableApps() {
		return disableApps;
	}

	public void setDisableApps(List<String> disableApps) {
		this.disableApps = disableApps;
	}

	public List<String> getNonKillApps() {
		return nonKillApps;
	}

	public void setNonKillApps(List<String> nonKillApps) {
		this.nonKillApps = nonKillApps;
	}

	public String getNotiUrl() {
		return notiUrl;
	}

	public void setNotiUrl(String notiUrl) {
		this.notiUrl = notiUrl;
	}

	public boolean isDisableApps(String appId) {
		// Linear scan calling equals on the argument, so appId must be non-null and the list must
		// have been set; null entries simply never match.
		for (String app : disableApps) {
			if(appId.equals(app)) return true;
		}

		return false;
	}

	public boolean isNonKillApps(String appId) {
		// Same rule as isDisableApps but over nonKillApps; it returns false only after every entry
		// has been checked.
		for (String app : nonKillApps) {
			if(appId.equals(app)) return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return "Inspection [openYn=" + openYn + ", DisableApps=" + disableApps + ", nonKillApps=" + nonKillApps + ", notiUrl=" + notiUrl + "]";
	}
}
