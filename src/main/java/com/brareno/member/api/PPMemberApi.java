/*
 * Wraps the signed-in member's profile and friend endpoints as static methods. Each method builds
 * a request, adds its parameters or multipart parts, and passes it with the callback to
 * PPNetwork.requestCallback, returning the resulting AsyncTask. Reads use GET and updates use
 * POST, except the friend block toggle, which is a GET. Most requests are PPRequestAuth, but the
 * image list is a plain PPRequest, and one method bundles three GETs into a PPRequestComposite
 * whose callback receives a map. The class holds no state.
 */
package com.brareno.member.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.app.PPApp;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.util.PPFileUtil;
import com.brareno.member.api.model.AreaItem;
import com.brareno.member.api.model.FriendsCheck;
import com.brareno.member.api.model.Member;
import com.brareno.member.api.model.MyArea;
import com.brareno.member.api.model.ProfileAll;
import com.brareno.member.api.model.SnsSsoResult;
import com.brareno.member.request.PPRequestComposite;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.multipart.PPFilePart;
import com.brareno.network.multipart.PPStringPart;
import com.brareno.network.request.PPRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PPMemberApi {

    public static AsyncTask<?, ?, ?> requestFriendCheckAndMemberInfoAndSsoToken(PPCallback<Map<String, Object>> callback){
        // Each sub-request is stored under its own key. A HashMap keeps no insertion order, so
        // nothing in this method decides which of the three goes first.
        Map<String, PPRequest> requestMap = new HashMap<String, PPRequest>();

        PPRequest memberInfo = new PPRequestAuth<Member>(HttpScheme.HTTPS, HttpMethod.GET, "/members/@self", new TypeToken<JsonResult<Member>>(){});
        // Only the member info call is scoped to the current app through app_id; the friends check
        // and SSO token calls add no parameters.
        memberInfo.addParam("app_id", PPApp.getAppId());
        requestMap.put("memberInfo", memberInfo);

        PPRequest friendsCheck = new PPRequestAuth<FriendsCheck>(HttpScheme.HTTPS, HttpMethod.GET, "/friends/check", new TypeToken<JsonResult<FriendsCheck>>(){});
        requestMap.put("friendsCheck", friendsCheck);

        // This GET uses the same path as the POST sent by requestRegisterBySSO in PPLoginSnsApi,
        // and here the reply is read as SnsSsoResult.
        PPRequest ssoToken = new PPRequestAuth<SnsSsoResult>(HttpScheme.HTTPS, HttpMethod.GET, "/accounts/sns/ssotoken", new TypeToken<JsonResult<SnsSsoResult>>(){});
        requestMap.put("ssoToken", ssoToken);

        // The composite takes the whole map. The callback's value type is Object, the common type
        // of Member, FriendsCheck and SnsSsoResult.
        PPRequestComposite request = new PPRequestComposite(requestMap);
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestProfile(PPCallback<ProfileAll> callback){
        // Fetches all profile fields in one ProfileAll reply, while the methods below read or
        // update nickname, gender, area and image one at a time.
        PPRequest<ProfileAll> request = new PPRequestAuth<ProfileAll>(HttpScheme.HTTPS, HttpMethod.GET, "/members/profile/selectAll", new TypeToken<JsonResult<ProfileAll>>(){});
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestNickname(PPCallback<Map<String, String>> callback){
        // The reply is parsed as a flat string-to-string map rather than as a model class, and
        // requestGender does the same.
        PPRequestAuth<Map<String, String>> request = new PPRequestAuth<Map<String, String>>(HttpScheme.HTTPS, HttpMethod.GET, "/members/profile/nickname/select", new TypeToken<JsonResult<Map<String, String>>>(){});
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestNicknameUpdate(String nickname, PPCallback<Boolean> callback){
        PPRequestAuth<Boolean> request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.POST, "/members/profile/nickname/update", new TypeToken<JsonResult<Boolean>>(){});
        request.addParam("nickname", nickname);
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestGender(PPCallback<Map<String, String>> callback){
        PPRequestAuth<Map<String, String>> request = new PPRequestAuth<Map<String, String>>(HttpScheme.HTTPS, HttpMethod.GET, "/members/profile/gender/select", new TypeToken<JsonResult<Map<String, String>>>(){});
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestGenderUpdate(String gender, PPCallback<Boolean> callback){
        PPRequestAuth<Boolean> request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.POST, "/members/profile/gender/update", new TypeToken<JsonResult<Boolean>>(){});
        request.addParam("gender", gender);
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestAreaList(int depth, long code, PPCallback<List<AreaItem>> callback){
        PPRequestAuth<List<AreaItem>> request = new PPRequestAuth<List<AreaItem>>(HttpScheme.HTTPS, HttpMethod.GET, "/members/profile/geo/list", new TypeToken<JsonResult<List<AreaItem>>>(){});
        // depth is an int and code is a long, and both are passed to addParam without being turned
        // into text here.
        request.addParam("depth", depth);
        request.addParam("code", code);
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestArea(PPCallback<MyArea> callback){
        PPRequestAuth<MyArea> request = new PPRequestAuth<MyArea>(HttpScheme.HTTPS, HttpMethod.GET, "/members/profile/geo/select", new TypeToken<JsonResult<MyArea>>(){});
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestAreaUpdate(long districtSrl, long countySrl, PPCallback<Boolean> callback){
        PPRequestAuth<Boolean> request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.POST, "/members/profile/geo/update", new TypeToken<JsonResult<Boolean>>(){});
        // Both serials are primitive longs and are always sent, so district and county change
        // together in one request.
        request.addParam("district_srl", districtSrl);
        request.addParam("county_srl", countySrl);
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestImageList(PPCallback<List<String>> callback){
        // Unlike its neighbours, this builds the base PPRequest with a trailing false argument
        // instead of using PPRequestAuth.
        PPRequest<List<String>> request = new PPRequest<List<String>>(HttpScheme.HTTPS, HttpMethod.GET, "/members/profile/imgs", new TypeToken<JsonResult<List<String>>>(){}, false);
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestImageUpdate(String url, PPCallback<Boolean> callback){
        PPRequestAuth<Boolean> request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.POST, "/members/profile/img/url", new TypeToken<JsonResult<Boolean>>(){});
        request.addParam("url", url);
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestImageFileUpdate(File file, PPCallback<Map<String, String>> callback){
        // Uploads the image as multipart to an accounts path rather than the members/profile paths
        // the other image calls use, and reads back a string map.
        PPRequestAuth<Map<String, String>> request = new PPRequestAuth<Map<String, String>>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/profile/2/update", new TypeToken<JsonResult<Map<String, String>>>(){});
        request.addPart(new PPFilePart("file", file));
        // The format part is the file's extension upper-cased with the default locale. For
        // example, if PPFileUtil.getFileExt yields "png" for avatar.png, the part holds "PNG".
        // file must be non-null, because getName is called on it.
        request.addPart(new PPStringPart("format", PPFileUtil.getFileExt(file.getName()).toUpperCase(Locale.getDefault())));
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * Blocks or unblocks a friend.
     *
     * @param targetMemberId member to block or unblock
     * @param isBlock true: block, false: unblock
     */
    public static AsyncTask<?, ?, ?> requestFriendBlock(long targetMemberId, boolean isBlock, PPCallback<Boolean> callback){
        // The member_id parameter has the same name as the {member_id} placeholder in the path.
        // The block flag is added as a boolean, not as the "Y" or "N" text that requestRegister
        // sends.
        PPRequestAuth<Boolean> request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.GET, "/contact/friends/{member_id}/setBlock", new TypeToken<JsonResult<Boolean>>(){});
        request.addParam("member_id", targetMemberId);
        request.addParam("block", isBlock);
        return PPNetwork.requestCallback(request, callback);
    }

}
