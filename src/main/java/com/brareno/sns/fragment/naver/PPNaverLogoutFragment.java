package com.brareno.sns.fragment.naver;

/**
 * Signs out of Naver after the same checks as the sign-in; signing out never fails.
 */
public class PPNaverLogoutFragment extends PPNaverFragment {

    @Override
    protected boolean run() {
        if (!super.run()) {
            return false;
        }
        mOAuthLoginInstance.logout(getContext());
        onSuccess(null);
        return true;
    }
}
