/*
 * Fetches, through one authenticated HTTPS GET, a page of the apps a member has used, and delivers
 * the PagingList to the callback through PPNetwork.
 */
package com.brareno.member.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.app.request.api.model.App;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.api.model.PagingList;
import com.brareno.network.api.model.PagingParam;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;

public class PPAppApi {
    /**
     * 회원이 접속한 app 정보
     */
    public static AsyncTask<?, ?, ?> requestMemberAppList(final long memberId, final PagingParam paging, final PPCallback<PagingList<App>> callback) {
        PPRequestAuth<PagingList<App>> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.GET, "/members/{member_id}/apps",
                new TypeToken<JsonResult<PagingList<App>>>() {}
        );
        // start and size are copied unchanged from the paging argument.
        request.addParam("start", paging.start);
        request.addParam("size", paging.size);
        // A memberId of 0 or less sends the literal "@self" in place of an id; a positive id such
        // as 42 is sent as the number.
        request.addParam("member_id", memberId > 0 ? memberId : "@self");
        return PPNetwork.requestCallback(request, callback);
    }
}
