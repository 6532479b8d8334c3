/*
 * Wraps the friend and contact endpoints: deleting and restoring friend data, uploading the
 * phone's contacts, paging contact friends, and reading or setting contact-mapping use. It also
 * fetches the invitation message. Each method builds an HTTPS request with the JsonResult payload
 * type named by a TypeToken, adds parameters and hands it to PPNetwork.requestCallback, returning
 * that AsyncTask. All but the invitation call use the authenticated PPRequestAuth.
 */
package com.brareno.member.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.brareno.app.PPApp;
import com.brareno.auth.PPAuth;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.device.PPDevice;
import com.brareno.member.api.model.ContactFriend;
import com.brareno.member.api.model.ContactPagingList;
import com.brareno.member.api.model.SMSMessage;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.api.model.PagingParam;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.network.request.PPRequestBase;
import com.brareno.purchase.PPPurchaseConfig;

public class PPFriendApi {
    /**
     * friend 와 pprelation 삭제
     */
    public static AsyncTask requestFriendsDelete(final boolean deletePP, final boolean deleteContact, final PPCallback<Boolean> callback) {
        PPRequestAuth<Boolean> request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.POST, "/friends/delete",
                new TypeToken<JsonResult<Boolean>>() {}
        );
        // The two flags are sent independently, so either kind of data can be deleted alone.
        request.addParam("delete_pp", deletePP);
        request.addParam("delete_contact", deleteContact);
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * 친구목록 복구
     */
    public static AsyncTask requestFriendsRestore(final PPCallback<Boolean> callback) {
        // A POST with no parameters.
        PPRequestAuth<Boolean> request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.POST, "/contact/friends/restore",
                new TypeToken<JsonResult<Boolean>>() {}
        );
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * 전화번호부 연락처 주소록 업로드 (압축된 데이터로 전송)
     */
    public static AsyncTask<?,?,?> requestContactsExport(final String entry, final PPCallback<Long> callback) {
        PPRequestAuth<Long> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/contact/import",
                new TypeToken<JsonResult<Long>>() {}
        );
        // compressed is always sent as true.
        request.addParam("compressed", true);
        // upload is false when entry is null or empty, and data is still sent as given in that
        // case.
        request.addParam("upload", !TextUtils.isEmpty(entry));
        request.addParam("data", entry);
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * 전화번호부 연락처 친구 리스트
     */
    public static AsyncTask<?,?,?> requestContactsFriendsList(final PagingParam paging, final PPCallback<ContactPagingList<ContactFriend>> callback) {
        PPRequestAuth<ContactPagingList<ContactFriend>> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/contact/friends/listAll",
                new TypeToken<JsonResult<ContactPagingList<ContactFriend>>>() {}
        );
        // start and size come straight from the paging argument.
        request.addParam("start", paging.start);
        request.addParam("size", paging.size);
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * 연락처 친구맵핑 사용 상태 조회
     */
    public static AsyncTask<?,?,?> requestContactsFriendsUse(final PPCallback<Boolean> callback) {
        // A GET with no parameters; the Boolean result is the current mapping state.
        PPRequestAuth<Boolean> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.GET, "/contact/use_friend_mapping/status",
                new TypeToken<JsonResult<Boolean>>() {}
        );
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * 연락처 사용자 등록
     */
    public static AsyncTask<?,?,?> requestContactsRegister(boolean use, final PPCallback<Boolean> callback) {
        PPRequestAuth<Boolean> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/contact/phone/register/udid",
                new TypeToken<JsonResult<Boolean>>() {}
        );
        // The UDID is read from the device singleton at call time, and use_yn carries the use
        // argument as a boolean.
        request.addParam("udid", PPDevice.Factory.getInstance().getUdid());
        request.addParam("use_yn", use);
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * 초대 메시지 받기
     */
    public static AsyncTask<?,?,?> requestContactsInvitationMessage(final boolean isSms, final boolean isReview, final PPCallback<SMSMessage> callback) {
        // Built as a plain PPRequestBase rather than the PPRequestAuth used by the other methods
        // here.
        PPRequest request = new PPRequestBase<>(HttpScheme.HTTPS, HttpMethod.POST, "/contact/invitations/{app_id}/message", new TypeToken<JsonResult<SMSMessage>>() {});
        request.addParam("app_id", PPApp.getAppId());
        // Requires a logged-in member, since getLoginMember() is dereferenced without a check.
        request.addParam("member_id", PPAuth.Factory.getInstance().getLoginMember().getMemberId());
        request.addParam("pg_code", PPPurchaseConfig.getStore());
        // isSms true sends "CONTACT", false sends "SHARE".
        request.addParam("sns_cd", isSms ? "CONTACT" : "SHARE");
        request.addParam("is_review", isReview);
        return PPNetwork.requestCallback(request, callback);
    }
}
