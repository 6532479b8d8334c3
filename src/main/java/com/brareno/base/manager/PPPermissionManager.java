/*
 * Checks whether a set of Android permissions is usable and reports the outcome through a
 * PPCallback. A caller configures an instance with the chained setters, then calls
 * checkPermission, which branches on whether both the device and the app's manifest target API 23
 * or higher. On the 23+ path, missing permissions can first be explained in a guide dialog and are
 * then requested by launching PPActivity hosting PPPermissionFragment, with the callback
 * registered in PPCallbackManager under the request code. On the other path, a confirm dialog
 * stands in for a system prompt, and the answer can be cached as a JSON map under one shared key
 * so later checks skip the dialog. Static helpers query grant state and turn permission names into
 * bracketed, de-duplicated labels.
 */
package com.brareno.base.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.dialog.PPPermissionGuideDialog;
import com.brareno.base.exception.PPPermissionException;
import com.brareno.base.fragment.PPPermissionFragment;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.util.PPDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one check's configuration; the setters return this so they can be chained, and
 * checkPermission must come after them because each branch reads the fields when it runs.
 */
public class PPPermissionManager {
    protected final PPLogger logger = PPLoggerFactory.getLogger(PPPermissionManager.class);
    /**
     * Key in PPDataCacheManager under which 23- answers are stored as one JSON object mapping
     * permission name to Boolean; every instance and every static helper reads and writes the same
     * entry.
     */
    private static final String KEY_PERMISSIONS = "pp_permissions";
    private Activity mActivity;
    /**
     * When true, denied permissions on 23+ are first shown in PPPermissionGuideDialog, and the
     * real request only starts from that dialog's onComplete.
     */
    private boolean mShowGuideDialogFor23More;
    /**
     * Passed to PPPermissionFragment as the "required" bundle flag; what it enforces is decided by
     * that fragment.
     */
    private boolean mRequiredFor23More;
    private String[] mRequestedPermissions;
    /**
     * A null or empty message makes the 23- path succeed at once without any prompt.
     */
    private String mPopupMessageFor23Less;
    /**
     * When false, the 23- answer is not cached, so the confirm dialog appears on every check.
     */
    private boolean mSavePermissionFor23Less;

    public PPPermissionManager(Activity activity) {
        logger.d("PPPermissionManager");
        mActivity = activity;
    }

    /**
     * Set permission list that will be check to grant
     *
     * @param requestedPermissions set of requested permissions.
     * @return This instance.
     */
    public PPPermissionManager setPermission(String... requestedPermissions) {
        // Stored as given; on the 23+ path a null or empty array yields no denied permissions and
        // so immediate success.
        mRequestedPermissions = requestedPermissions;
        return this;
    }

    /**
     * Set if a permission guide dialog should be shown in 23+ platform.
     *
     * @param showGuideDialogFor23More if display dialog.
     * @return This instance.
     */
    public PPPermissionManager setShowGuideDialogFor23More(boolean showGuideDialogFor23More) {
        mShowGuideDialogFor23More = showGuideDialogFor23More;
        return this;
    }

    /**
     * Set if all permissions must be grant to continue in 23+ platform.
     *
     * @param requiredFor23More if all permissions must be grant to continue.
     * @return This instance.
     */
    public PPPermissionManager setRequiredFor23More(boolean requiredFor23More) {
        mRequiredFor23More = requiredFor23More;
        return this;
    }

    /**
     * Set message for prompt user to grant permission in 23- platform.
     *
     * @param popupMessageFor23Less message of the prompted user
     * @return This instance.
     */
    public PPPermissionManager setPopupMessageFor23Less(String popupMessageFor23Less) {
        mPopupMessageFor23Less = popupMessageFor23Less;
        return this;
    }

    /**
     * Set whether permission should be saved in 23- platform.
     *
     * @param savePermissionFor23Less if permission should be saved.
     * @return This instance.
     */
    public PPPermissionManager setSavePermissionFor23Less(boolean savePermissionFor23Less) {
        mSavePermissionFor23Less = savePermissionFor23Less;
        return this;
    }

    /**
     * Grant permission.
     *
     * @param callback callback on event result after grant.
     */
    public void checkPermission(final PPCallback<Void> callback) {
        logger.d("checkPermission");
        // Both tests must pass: an app targeting 22 running on an API 26 device takes the 23-
        // branch.
        if (isTargetSdk23More(mActivity)) {
            processTarget23More(mRequestedPermissions, callback);
        } else {
            processTarget23Less(mRequestedPermissions, callback);
        }
    }

    /**
     * Get denied permission.
     *
     * @param activity           an activity.
     * @param requestPermissions requested permission.
     * @return should request permission.
     */
    public static List<String> getDeniedPermissions(@NonNull Activity activity,
        @NonNull String[] requestPermissions) {
        // Keeps the input order and any repeated names, since each entry is tested separately.
        List<String> deniedPermissions = new ArrayList<>();

        // Null or empty input returns an empty list, which processTarget23More treats as
        // everything granted.
        if (requestPermissions == null || requestPermissions.length == 0) {
            return deniedPermissions;
        } else {
            for (String permission : requestPermissions) {
                if (!hasPermission(activity, permission)) {
                    deniedPermissions.add(permission);
                }
            }
            return deniedPermissions;
        }
    }

    @RequiresApi(23)
    private void processTarget23More(final String[] requestedPermissions,
        final PPCallback<Void> callback) {
        logger.d("target SDK version >= 23");
        final List<String> deniedPermissions =
            PPPermissionManager.getDeniedPermissions(mActivity, requestedPermissions);
        // Note that the request below passes the full requestedPermissions array, not just the
        // denied subset computed here.
        if (deniedPermissions != null && !deniedPermissions.isEmpty()) {
            if (mShowGuideDialogFor23More) {
                // The inner callback only overrides onComplete, so the system request starts once
                // the guide dialog completes.
                openPermissionGuide(deniedPermissions, new PPCallback<Void>() {
                    @Override
                    public void onComplete() {
                        logger.d("openPermissionGuide onComplete");
                        requestPermission(requestedPermissions, callback);
                    }
                });
            } else {
                requestPermission(requestedPermissions, callback);
            }
        } else {
            // Everything already granted: succeeds synchronously with null, as the result type is
            // Void.
            callback.onSuccess(null);
        }
    }

    private void processTarget23Less(final String[] requestedPermissions,
        final PPCallback<Void> callback) {
        logger.d("target SDK version < 23");
        // TextUtils.isEmpty treats both null and "" as empty, so either skips the prompt and
        // succeeds.
        if (TextUtils.isEmpty(mPopupMessageFor23Less)) {
            callback.onSuccess(null);
        } else {
            openPermissionPopupFor23Less(requestedPermissions, callback);
        }
    }

    private void openPermissionPopupFor23Less(final String[] requestedPermissions,
        final PPCallback<Void> callback) {
        // If any requested permission has no stored answer, the dialog is shown; e.g. stored
        // {CAMERA:true} with a request for CAMERA and RECORD_AUDIO finds RECORD_AUDIO missing and
        // prompts again.
        if (isAgreeNull(requestedPermissions)) {
            PPDialogUtil.makeConfirmWithCancelDialog(mActivity, mPopupMessageFor23Less,
                R.string.pp_btn_allow, R.string.pp_btn_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive (allow) button counts as agreement; the deny button or
                        // any other which value fails.
                        boolean agree = DialogInterface.BUTTON_POSITIVE == which;
                        if (mSavePermissionFor23Less) {
                            // The single answer is written for every requested permission,
                            // overwriting earlier stored values for them.
                            setAgree(agree, requestedPermissions);
                        }
                        if (agree) {
                            callback.onSuccess(null);
                        } else {
                            // The exception carries the whole requested array, not the individual
                            // permissions that were refused.
                            callback.onFail(new PPPermissionException(requestedPermissions));
                        }
                    }
                });
        } else {
            // All answers are already stored, so no UI: success only if each one is true, and a
            // single stored false fails the whole set.
            if (isAgree(requestedPermissions)) {
                callback.onSuccess(null);
            } else {
                callback.onFail(new PPPermissionException(requestedPermissions));
            }
        }
    }

    private void openPermissionGuide(List<String> deniedPermissions, final PPCallback<Void> callback) {
        logger.d("openPermissionGuide");
        // The dialog receives only the denied names and invokes the given callback itself.
        new PPPermissionGuideDialog(mActivity, deniedPermissions, callback).show();
    }

    @RequiresApi(23)
    private void requestPermission(String[] requestedPermissions, PPCallback<Void> callback) {
        //request through PPPermissionFragment
        logger.d("requestPermission through PPPermissionFragment");
        // PPActivity hosts the fragment named by the "content" extra; the "content", "bundle",
        // "requestedPermissions" and "required" keys must match what the receiving side reads.
        Intent intent = new Intent(mActivity, PPActivity.class);
        intent.putExtra("content", PPPermissionFragment.class.getName());

        Bundle data = new Bundle();
        data.putStringArray("requestedPermissions", requestedPermissions);
        data.putBoolean("required", mRequiredFor23More);
        intent.putExtra("bundle", data);

        // The wrapped callback is registered and the returned code becomes the activity request
        // code, so the permission result can be routed back to this callback.
        int requestCode =
            PPCallbackManager.registerCallback(new PPCallbackWrapped<>(callback));
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Check whether the permission is granted.
     *
     * @param context           a {@link Context}
     * @param requestPermission request permission.
     * @return {@code true} permission granted.
     */
    public static boolean hasPermission(@NonNull Context context, @NonNull String requestPermission) {
        // Uses the same device-and-manifest test as checkPermission to choose which checker
        // applies.
        boolean isTarget23More = isTargetSdk23More(context);

        boolean hasPermission = true;
        if (isTarget23More) {
            // Any result other than PERMISSION_GRANTED from PermissionChecker counts as denied.
            if (PermissionChecker.checkSelfPermission(context, requestPermission)
                != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        } else {
            // Below the 23+ case, PackageManager reports whether the package holds the permission,
            // which for these apps follows from the manifest at install time.
            if (context.getPackageManager().checkPermission(requestPermission, context.getPackageName())
                != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * Maps each permission or permission group to a localized label wrapped in brackets, dropping
     * repeats; e.g. READ_CONTACTS, GET_ACCOUNTS, CAMERA gives the contacts label then the camera
     * label, each once. Unrecognized names are kept verbatim inside brackets.
     */
    public static String converterGroup(Context context, String[] permissions) {
        StringBuilder sb = new StringBuilder();
        for (String permission : permissions) {
            if ("android.permission-group.CALENDAR".equals(permission) || "android.permission.READ_CALENDAR".equals(permission) || "android.permission.WRITE_CALENDAR"
                .equals(permission)) {
                permission = context.getString(R.string.pp_permission_calendar);
            } else if ("android.permission.CAMERA".equals(permission)) {
                permission = context.getString(R.string.pp_permission_camera);
            } else if ("android.permission-group.CONTACTS".equals(permission) || "android.permission.READ_CONTACTS".equals(permission) || "android.permission.WRITE_CONTACTS".equals(permission) || "android.permission.GET_ACCOUNTS"
                .equals(permission)) {
                permission = context.getString(R.string.pp_permission_contacts);
            } else if ("android.permission-group.LOCATION".equals(permission) || "android.permission.ACCESS_FINE_LOCATION".equals(permission) || "android.permission.ACCESS_COARSE_LOCATION"
                .equals(permission)) {
                permission = context.getString(R.string.pp_permission_location);
            } else if ("android.permission-group.PHONE".equals(permission) || "android.permission.READ_PHONE_STATE".equals(permission) || "android.permission.CALL_PHONE".equals(permission)
                || "android.permission.READ_CALL_LOG".equals(permission) || "android.permission.WRITE_CALL_LOG".equals(permission) || "com.android.voicemail.permission.ADD_VOICEMAIL"
                .equals(permission) || "android.permission.USE_SIP".equals(permission) || "android.permission.PROCESS_OUTGOING_CALLS"
                .equals(permission)) {
                permission = context.getString(R.string.pp_permission_phone);
            } else if ("android.permission-group.SENSORS".equals(permission) || "android.permission.BODY_SENSORS".equals(permission) || "android.permission.USE_FINGERPRINT"
                .equals(permission)) {
                permission = context.getString(R.string.pp_permission_sensors);
            } else if ("android.permission-group.SMS".equals(permission) || "android.permission.SEND_SMS".equals(permission) || "android.permission.RECEIVE_SMS".equals(permission) || "android.permission.READ_SMS"
                .equals(permission) || "android.permission.RECEIVE_WAP_PUSH".equals(permission) || "android.permission.RECEIVE_MMS"
                .equals(permission)) {
                permission = context.getString(R.string.pp_permission_sms);
            } else if ("android.permission-group.STORAGE".equals(permission) || "android.permission.READ_EXTERNAL_STORAGE".equals(permission) || "android.permission.WRITE_EXTERNAL_STORAGE"
                .equals(permission)) {
                permission = context.getString(R.string.pp_permission_storage);
            } else if ("android.permission.RECORD_AUDIO".equals(permission)) {
                permission = context.getString(R.string.pp_permission_microphone);
            }
            permission = "[" + permission + "]";

            // Duplicate check is a substring search on the text built so far; READ_CALENDAR then
            // WRITE_CALENDAR both map to the calendar label, so the second is skipped.
            if (sb.indexOf(permission) == -1) {
                sb.append(permission);
            }
        }
        return sb.toString();
    }

    /**
     * Reads targetSdkVersion from the app's own PackageInfo; if the lookup throws, it returns
     * false and checks fall to the 23- path.
     */
    private static boolean isTargetSdkOfAndroidManifest23More(@NonNull Context context) {
        boolean isMore = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo =
                packageManager.getPackageInfo(context.getPackageName(), 0);
            int targetSDKVersion = packageInfo.applicationInfo.targetSdkVersion;
            isMore = targetSDKVersion >= Build.VERSION_CODES.M;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isMore;
    }

    private static boolean isTargetSdkOfDevice23More() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    }

    private static boolean isTargetSdk23More(@NonNull Context context) {
        return isTargetSdkOfDevice23More() && isTargetSdkOfAndroidManifest23More(context);
    }

    /**
     * Read-modify-write of the whole cached map: load it, set each name to the answer, serialize
     * it back under KEY_PERMISSIONS.
     */
    private static void setAgree(boolean agree, String... permission) {
        HashMap<String, Boolean> permissionMap = getAgreeMap();
        for (String permissionName : permission) {
            permissionMap.put(permissionName, agree);
        }
        String permissionListJson = PPGsonManager.getInstance().toJson(permissionMap);
        PPDataCacheManager.putString(KEY_PERMISSIONS, permissionListJson);
    }

    /**
     * Stops at the first permission without an entry; an empty array returns false, so no dialog
     * is shown.
     */
    private static boolean isAgreeNull(String... permissions) {
        boolean isNull = false;
        HashMap<String, Boolean> permissionMap = getAgreeMap();
        for (String permissionName : permissions) {
            Boolean agree = permissionMap.get(permissionName);
            if (agree == null) {
                isNull = true;
                break;
            }
        }
        return isNull;
    }

    /**
     * Stops at the first missing or false entry; an empty array never enters the loop and returns
     * true.
     */
    private static boolean isAgree(String... permissions) {
        boolean isAgree = true;
        HashMap<String, Boolean> permissionMap = getAgreeMap();
        for (String permissionName : permissions) {
            Boolean agree = permissionMap.get(permissionName);
            if (agree == null || !agree) {
                isAgree = false;
                break;
            } else {
                isAgree = true;
            }
        }
        return isAgree;
    }

    private static HashMap<String, Boolean> getAgreeMap() {
        // The "{}" default makes the first read, before anything is saved, parse to an empty map.
        String permissionListJson = PPDataCacheManager.getString(KEY_PERMISSIONS, "{}");
        HashMap<String, Boolean> permissionMap = PPGsonManager.getInstance()
            .fromJson(permissionListJson, new TypeToken<HashMap<String, Boolean>>() {
            }.getType());
        return permissionMap;
    }

    /**
     * Shortcut with the guide dialog and "required" both on; no 23- message is set, so on that
     * path it succeeds without a prompt.
     */
    public static void checkPPPermissions(Activity activity, String[] permissions,
        final PPCallback<Void> callback) {
        PPPermissionManager permissionManager = new PPPermissionManager(activity);
        permissionManager.setPermission(permissions);
        permissionManager.setShowGuideDialogFor23More(true);
        permissionManager.setRequiredFor23More(true);
        permissionManager.checkPermission(callback);
    }

    /**
     * Shortcut with no guide dialog on 23+; the message decides whether the 23- prompt appears,
     * and saving stays off, so answers are never cached.
     */
    public static void grantPermissions(Activity activity, String[] permissions,
        boolean isRequiredFor23More,
        String popupMessageFor23Less, final PPCallback<Void> callback) {
        PPPermissionManager permissionManager = new PPPermissionManager(activity);
        permissionManager.setPermission(permissions);
        permissionManager.setRequiredFor23More(isRequiredFor23More);
        permissionManager.setPopupMessageFor23Less(popupMessageFor23Less);
        permissionManager.checkPermission(callback);
    }
}
