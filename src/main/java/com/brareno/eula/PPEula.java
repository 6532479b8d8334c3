/*
 * Declares the agreement-tracking contract: checks that call back once required terms are
 * accepted, a getter and setter for each stored agreement flag, and one lazily created shared
 * implementation returned by the nested Factory.
 */
package com.brareno.eula;

import android.app.Activity;
import android.content.Context;

import com.brareno.base.callback.PPCallback;
import com.brareno.eula.internal.PPEulaImpl;

public interface PPEula {

    public static class Factory {
        private static volatile PPEula instance;

        public static PPEula getInstance() {
            if (instance == null) {
                synchronized (PPEula.class) {
                    // The second null check inside the lock stops two threads that both saw null
                    // from each creating a PPEulaImpl, and volatile makes the finished instance
                    // visible to other threads.
                    if (instance == null) {
                        instance = new PPEulaImpl();
                    }
                }
            }
            return instance;
        }
    }

    public void checkPublisherPolicy(Activity activity, PPCallback<Void> callback);
    public void checkImeiTerms(Context context, PPCallback<Void> callback);
    public void openTermsAndPolicy(Activity activity, PPCallback<Void> callback);
    public boolean isMobileServicePolicy();
    public void setMobileServicePolicy(boolean isMobileServicePolicy);
    public boolean isPublisherPolicy();
    public void setPublisherPolicy(boolean isGameServicePolicy);
    public boolean isPrivacyPolicy();
    public void setPrivacyPolicy(boolean isGameServicePolicy);
    public void updateAdvertiseAgree(boolean adTermsAgree, boolean adNightAgree);
    public boolean isAdvertiseTerm();
    public boolean isAdvertiseNightTerm();

    void setAgreeAllPolicy(boolean agree);

}
