/*
 * Produces the device UDID and answers device queries, using PPDeviceUtil and PPDataCacheManager.
 * A non-empty manually stored UDID is returned ahead of any computed one. Otherwise a UDID is
 * hashed once from a shared or per-app UUID plus an optional telephony id, and kept in mUdid. The
 * stored share flag selects which UUID is used, and changing it through setShareUdid drops mUdid
 * so that the next getUdid call rebuilds it.
 */
package com.brareno.device.internal;

import android.content.Context;
import android.text.TextUtils;

import com.brareno.base.PPBase;
import com.brareno.base.exception.PPInitException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.device.PPDevice;
import com.brareno.device.PPDeviceConfig;
import com.brareno.device.util.PPDeviceUtil;

public class PPDeviceImpl implements PPDevice {
    private static PPLogger logger = PPLoggerFactory.getLogger(PPDevice.class);
    private static final PPBase Base = PPBase.Factory.getInstance();

    /**
     * Computed UDID held in memory for this instance; null means it must be built on the next
     * getUdid call.
     */
    private String mUdid;

    @Override
    public String getUdid() {

        String manualUdid = getManualUdid();
        if (!TextUtils.isEmpty(manualUdid)) {
            return manualUdid;
        }

        if (mUdid == null) {
            // Start generate UDID
            String uuid;
            if (isShareUdid()) {
                uuid = PPDeviceUtil.getShareUuid(Base.getAppContext());
            } else {
                uuid = PPDeviceUtil.getAloneUuid();
            }
            String deviceId = PPDeviceConfig.useImei() ? PPDeviceUtil.getTelephonyDeviceId(Base.getAppContext(), "DEFAULT") : "";

            mUdid = PPDeviceUtil.getUdid(uuid, deviceId);
            logger.d("getUdid shareUdid : %b, uuid : %s, udid : %s", isShareUdid(), uuid, mUdid);
        }
        return mUdid;

    }

    @Override
    public String getInfoFromDevice(String itemKey) {
        if (TextUtils.isEmpty(itemKey)) {
            throw new PPInitException("itemKey must required.");
        }

        String retVal = null;

        // Keys match case-insensitively; an empty or unrecognized key throws PPInitException
        // instead of returning null.
        if (itemKey.equalsIgnoreCase("udid")) {
            retVal = getUdid();
        } else if (itemKey.equalsIgnoreCase("phone")) {
            retVal = PPDeviceUtil.getMyNumber(PPBase.Factory.getInstance().getAppContext());
        } else {
            throw new PPInitException("invalid itemKey.");
        }

        return retVal;
    }

    @Override
    public boolean checkSmsEnable(Context ctx) {
        return PPDeviceUtil.isAvailableSMS(ctx);
    }

    public void setManualUdid(String udid) {
        PPDataCacheManager.putString("manual_udid", udid);
    }

    private String getManualUdid() {
        return PPDataCacheManager.getString("manual_udid", null);
    }

    /**
     * 앱 간 udid를 공유할지 여부를 나타낸다.
     */
    private boolean isShareUdid() {
        return PPDataCacheManager.getBoolean("share_udid", true);
    }

    /**
     * Writes and clears the cache only on a real change, so setting the current value again keeps
     * the computed UDID.
     */
    public void setShareUdid(boolean shareUdid) {
        if (isShareUdid() != shareUdid) {
            PPDataCacheManager.putBoolean("share_udid", shareUdid);
            mUdid = null;
        }
    }
}
