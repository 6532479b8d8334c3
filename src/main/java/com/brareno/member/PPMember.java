package com.brareno.member;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.member.api.model.ProfileAll;
import com.brareno.member.internal.PPMemberImpl;
import com.brareno.member.model.PPAccount;

import java.util.Map;

/**
 * Public entry point of the member module. Get the single instance through Factory.
 */
public interface PPMember {
    void autoLogin(Activity activity, PPCallback<LoginResult> callback);

    void login(Activity activity, PPCallback<LoginResult> callback);

    void merge(Activity activity, PPCallback<PPAccount> callback);

    void getProfile(PPCallback<ProfileAll> callback);

    /**
     * Reads one profile value of the member.
     *
     * @param profileType  nickname, gender, area, phone or image (PPMemberImpl.PROFILE_*)
     */
    boolean getProfile(String profileType, PPCallback<Map<String, String>> callback);

    /**
     * Opens the profile image picker.
     *
     * @param isPermissionAllow    whether the camera and album may be offered
     * @param noPermissionMessage  the message shown when they may not
     */
    void openProfileImage(Context context, boolean isPermissionAllow, String noPermissionMessage, PPCallback<String> callback);

    /**
     * Opens the editor of one profile value and passes the new value to callback.
     *
     * @param profileType  nickname, gender, area, phone or image (PPMemberImpl.PROFILE_*)
     */
    boolean openProfile(Context context,  String profileType, PPCallback<Map<String, String>> callback);

    void openFriendBlock(Context context, PPCallback<Void> callback);

    void unregisterAnonymous(Activity activity, PPCallback<Boolean> callback);

    void certifyValidAccount(Activity activity, String certification, PPCallback<PPAccount> callback);

    void shareInvitation(final Activity activity, final boolean isReview, final PPCallback<Void> callback);

    AsyncTask logout(final Activity activity, final PPCallback<Boolean> callback);

    /**
     * 폰 주소록에서 연락처를 동기화한다.
     */
    AsyncTask exportContacts(final Context context, final PPCallback<Long> callback);

    void checkDeviceContacts(Activity context, PPCallback<Boolean> callback);

    /**
     * 회원 정보 페이지를 엽니다.
     */
    void openDashboard(Activity context, PPCallback<PPAccount> callback);


    /**
     * Pmang Plus SDK의 멤버 모듈의 인스턴스를 얻습니다.
     */
    class Factory {
        /**
         * volatile is needed for the double-checked locking below, so another thread never sees a
         * partly built PPMemberImpl.
         */
        private static volatile PPMember instance = null;

        public static PPMember getInstance() {
            // The outer check skips the lock once the instance exists. The inner check stops two
            // threads that both saw null from each creating an instance.
            if (instance == null) {
                synchronized (PPMember.class) {
                    if (instance == null) {
                        instance = new PPMemberImpl();
                    }
                }
            }
            return instance;
        }
    }
}
