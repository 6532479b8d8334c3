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
     * profile  프로필 사진
     * name     닉네임
     * email    계정정보(email)
     *
     * profile, name, email의 여러 값을 한번에 가져오기 때문에 각 항목을 사용할 때는 개별적으로 사용하세요.
     *
     * @param memberId  PPMemberProfile의 memberId
     */
    boolean getProfile(String memberId, PPCallback<Map<String, String>> callback);

    /**
     * 프로필 이미지를 확대하여 보여줍니다.
     *
     * @param isLarge     true: 큰 이미지, false: 작은 이미지
     * @param imgUrl     getProfile에서 받은 'profile' 값
     */
    void openProfileImage(Context context, boolean isLarge, String imgUrl, PPCallback<String> callback);

    /**
     * memberId 멤버의 유저 정보를 볼 수 있는 프로필 창을 엽니다.
     * profile, name, email을 Map에 담아 callback으로 넘깁니다.
     *
     * @param callback   callback에서 받는 Map<String, String>의 key 값은 아래 3개입니다.
     *                   profile  프로필 사진
     *                   name     닉네임
     *                   email    계정정보(email)
     */
    boolean openProfile(Context context,  String memberId, PPCallback<Map<String, String>> callback);

    void openFriendBlock(Context context, PPCallback<Void> callback);

    void unregisterAnonymous(Activity activity, PPCallback<Boolean> callback);

    void certifyValidAccount(Activity activity, String certification, PPCallback<PPAccount> callback);

    void shareInvitation(final Activity activity, final boolean immediately, final PPCallback<Void> callback);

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
