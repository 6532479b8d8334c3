/*
 * Permission step that finishes its host activity with a result: RESULT_OK once every requested
 * permission is granted, or RESULT_CANCELED with a PPPermissionException under "exception" listing
 * those still denied. onActivityCreated asks the system once for the missing permissions. The
 * answer is then checked in required mode, which shows a settings dialog and rechecks when the app
 * settings screen returns, or in optional mode, which fails at once. Arguments carry the requested
 * permissions and flags, and onSaveInstanceState writes the current state back into them so a
 * recreated fragment resumes where it was.
 */
package com.brareno.base.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPPermissionSettingDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPPermissionException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPPermissionManager;

import java.util.List;

public class PPPermissionFragment extends Fragment {
    protected static PPLogger logger = PPLoggerFactory.getLogger(PPPermissionFragment.class);
    private static final int REQUEST_PERMISSION_REQUEST_CODE = 7;
    private static final int REQUEST_PERMISSION_SETTING_CODE = 8;

    private String[] mRequestedPermissions;
    private boolean mRequired;
    /**
     * True until the system permission prompt has been launched; it keeps a recreated fragment
     * from prompting again while a request is pending.
     */
    private boolean isOnce;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing into the arguments instead of outState works because the arguments bundle is
        // saved and restored with the fragment, and onCreate reads only from it.
        getArguments().putStringArray("requestedPermissions", mRequestedPermissions);
        getArguments().putBoolean("required", mRequired);
        getArguments().putBoolean("isOnce", isOnce);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestedPermissions = getArguments().getStringArray("requestedPermissions");
        mRequired = getArguments().getBoolean("required");
        // Defaults to true, so a first launch requests the permissions.
        isOnce = getArguments().getBoolean("isOnce", true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Check whether the permission is already declined.
        List<String> declinedPermissions = PPPermissionManager.getDeniedPermissions(getActivity(), mRequestedPermissions);
        // A null or empty list means nothing is missing, so the activity finishes with RESULT_OK
        // without any prompt.
        if (declinedPermissions == null || declinedPermissions.isEmpty()) {
            onSuccess();
        } else {
            // When isOnce is already false, for example after recreation during the prompt,
            // nothing happens here and onRequestPermissionsResult decides the outcome.
            if(isOnce) {
                isOnce = false;
                requestPermissions(declinedPermissions.toArray(new String[0]), REQUEST_PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // requestCode and the result arrays are not examined; the full requested set is checked
        // again against the current grants instead.
        logger.d("after requestPermission, onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // (권한 요청 결과에 따라 필수/선택 각각 별도의 처리)
        if(mRequired)
            checkRequiredPermissions(mRequestedPermissions);
        else
            checkNonRequiredPermissions(mRequestedPermissions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.d(String.format("onActivityResult requestCode : %s, resultCode : %s", requestCode, resultCode));
        switch (requestCode) {
            // '권한 설정' Intent를 통해 호출되어져 있었다면 requestedPermissions 권한의 설정 상태를 확인
            case REQUEST_PERMISSION_SETTING_CODE:
                // A return from the settings screen always rechecks in required mode, since only
                // that mode opens the screen; permissions still denied reopen the dialog.
                checkRequiredPermissions(mRequestedPermissions);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


//  no matter required or not, send in result intent "exception" with PPPermissionException as inner message
//  필수 권한 / 선택 권한 구분에 따라 권한 체크
//  필수 체크시, 권한 설정 화면 진입 버튼 제공, 미승인시 finish

    private void checkRequiredPermissions(String[] requestedPermissions) {
        logger.d("checkRequiredPermissions");
        List<String> declinedPermissions = PPPermissionManager.getDeniedPermissions(getActivity(),
                requestedPermissions);
        if (declinedPermissions == null || declinedPermissions.isEmpty()) {
            onSuccess();
        } else {
            openPermissionSettingDialog(declinedPermissions.toArray(new String[0]));
        }
    }


    private void checkNonRequiredPermissions(String[] requestedPermissions) {
        logger.d("checkNonRequiredPermissions");
        List<String> declinedPermissions = PPPermissionManager.getDeniedPermissions(getActivity(),
                requestedPermissions);
        // Any denial ends the step at once with RESULT_CANCELED; this mode never offers the
        // settings dialog.
        if (declinedPermissions.isEmpty()) {
            onSuccess();
        } else {
            onFail(declinedPermissions.toArray(new String[0]));
        }
    }

    private void openPermissionSettingDialog(final String[] deniedPermissions) {
        logger.d("openPermissionSettingDialog");
        // Accepting the dialog opens the app settings screen; declining fails with the permissions
        // that were denied at this check.
        PPPermissionSettingDialog dialog = new PPPermissionSettingDialog(getActivity(),
                deniedPermissions, new PPCallback<Void>() {
            @Override
            public void onSuccess(Void value) {
                openApplicationDetailSetting();
            }

            @Override
            public void onFail(PPException error) {
                PPPermissionFragment.this.onFail(deniedPermissions);
            }
        });
        dialog.show();
    }

    private void openApplicationDetailSetting() {
        Context appContext = getContext().getApplicationContext();
        if (appContext == null) {
            appContext = getContext();
        }
        try {
            // Open the specific App Info page:
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + appContext.getPackageName()));
            startActivityForResult(intent, REQUEST_PERMISSION_SETTING_CODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            // Open the generic Apps page:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivityForResult(intent, REQUEST_PERMISSION_SETTING_CODE);
        }
    }

    private void onSuccess() {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    private void onFail(String[] deniedPermissions) {
        Intent i = new Intent();
        // PPPermissionException is Serializable through PPException, which lets it travel as an
        // Intent extra.
        i.putExtra("exception", new PPPermissionException(deniedPermissions));
        getActivity().setResult(Activity.RESULT_CANCELED, i);
        getActivity().finish();
    }

}
