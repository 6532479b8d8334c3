package com.fendabex.adiscope.core.offerwall;

import android.app.Activity;
import android.os.Bundle;

import com.fendabex.adiscope.core.model.OfferwallUnitInfo;
import com.fendabex.adiscope.core.network.ApiCall;
import com.fendabex.adiscope.core.network.ApiCallback;
import com.fendabex.adiscope.core.network.ApiResponse;
import com.fendabex.adiscope.core.session.SessionManager;
import com.fendabex.adiscope.core.transaction.TransactionQueue;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.offerwall.OfferwallAd;

/**
 * The offerwall of a unit. Its class name is also the action of the permission screen's answer.
 */
public class OfferwallAdImpl implements OfferwallAd {
    private final Activity activity;

    public OfferwallAdImpl(Activity activity) {
        this.activity = activity;
    }

    /** The user id travels with each request's session; nothing is kept here. */
    public void updateUserId() {
        Logger.logDebug("offerwall user id updated");
    }

    /** Looks the unit up and, when it runs, records the view for the transaction queue to send. */
    @Override
    public void show(final String unitId) {
        ApiCall<OfferwallUnitInfo> call = SessionManager.getApi().getOfferwallUnitInfo(unitId);
        SessionManager.getInstance().runWhenSessionReady(call, new ApiCallback<OfferwallUnitInfo>() {
            @Override
            public void onResponse(ApiCall<OfferwallUnitInfo> call, ApiResponse<OfferwallUnitInfo> response) {
                OfferwallUnitInfo info = response.getBody();
                if (info == null || !info.isActive()) {
                    Logger.logError("offerwall unit not available: " + unitId + " " + response.getErrorMessage());
                    return;
                }
                Bundle view = new Bundle();
                view.putString("unitId", unitId);
                view.putString("primaryNetwork", info.getPrimaryNetwork());
                TransactionQueue.getInstance().enqueue("offerwallView", view);
            }

            @Override
            public void onFailure(ApiCall<OfferwallUnitInfo> call, Throwable t) {
                Logger.logError("offerwall unit info failed: " + t);
            }
        });
    }
}
