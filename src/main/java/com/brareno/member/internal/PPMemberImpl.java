/*
 * Implements the member calls the game makes. Logins go to PPLoginHelper and account checks to
 * PPCiHelper. Member screens open in PPActivity with the fragment class name under the "content"
 * extra, and profile, friend, contact and logout calls go to the API classes. Results return
 * through PPCallback. A PPCallbackWrapped often converts one result type into the one the caller
 * asked for. Calls that need a session first pass isLogin, which fails the callback when nobody is
 * logged in. Screens started for a result use, as their request code, the value PPCallbackManager
 * returns when the callback is registered.
 */
package com.brareno.member.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.brareno.PPActivity;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPPermissionException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.base.task.PPTask;
import com.brareno.base.util.PPStreamUtil;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.member.PPMember;
import com.brareno.member.PPMemberError;
import com.brareno.member.api.PPFriendApi;
import com.brareno.member.api.PPLogoutApi;
import com.brareno.member.api.PPMemberApi;
import com.brareno.member.api.model.ContactsItem;
import com.brareno.member.api.model.ContactsItemSelf;
import com.brareno.member.api.model.MyArea;
import com.brareno.member.api.model.ProfileAll;
import com.brareno.member.api.model.SMSMessage;
import com.brareno.member.dialog.PPProfileAreaDialog;
import com.brareno.member.dialog.PPProfileGenderDialog;
import com.brareno.member.dialog.PPProfileImageDialog;
import com.brareno.member.dialog.PPProfileNicknameDialog;
import com.brareno.member.dialog.PPProfilePhoneDialog;
import com.brareno.member.fragment.PPDashboardFragment;
import com.brareno.member.fragment.PPFriendBlockFragment;
import com.brareno.member.fragment.login.PPUnregisterFragment;
import com.brareno.member.helper.PPCiHelper;
import com.brareno.member.helper.PPLoginHelper;
import com.brareno.member.model.PPAccount;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The member module: logins through PPLoginHelper, account checks through PPCiHelper, the member
 * screens in PPActivity and the profile, friend and contact calls.
 */
public class PPMemberImpl implements PPMember {

    /** Profile types the game asks for in getProfile and openProfile. */
    public static final String PROFILE_NICKNAME = "nickname";
    /**
     * Nickname, gender and area can be read or opened. Phone and image can only be opened, so
     * getProfile rejects them as unknown types.
     */
    public static final String PROFILE_GENDER = "gender";
    public static final String PROFILE_AREA = "area";
    public static final String PROFILE_PHONE = "phone";
    public static final String PROFILE_IMAGE = "image";

    @Override
    public void autoLogin(Activity activity, PPCallback<LoginResult> callback) {
        PPLoginHelper.autoLoginByPmang(activity, callback);
    }

    @Override
    public void login(Activity activity, PPCallback<LoginResult> callback) {
        PPLoginHelper.loginByPmang(activity, callback);
    }

    @Override
    public void merge(Activity activity, PPCallback<PPAccount> callback) {
        // When no one is logged in, isLogin has already failed the callback and no merge check
        // runs.
        if (isLogin(callback)) {
            PPCiHelper.checkMerge(activity, callback);
        }
    }

    @Override
    public void getProfile(PPCallback<ProfileAll> callback) {
        PPMemberApi.requestProfile(callback);
    }

    @Override
    public boolean getProfile(String profileType, final PPCallback<Map<String, String>> callback) {
        // Each known type starts its own request and returns true. Nickname and gender already
        // answer a string map.
        if (PROFILE_NICKNAME.equals(profileType)) {
            PPMemberApi.requestNickname(callback);
        } else if (PROFILE_GENDER.equals(profileType)) {
            PPMemberApi.requestGender(callback);
        } else if (PROFILE_AREA.equals(profileType)) {
            // The area arrives as MyArea and is flattened by areaMap, so the caller gets the same
            // four string keys as from openProfile.
            PPMemberApi.requestArea(new PPCallbackWrapped<Map<String, String>, MyArea>(callback) {
                @Override
                public void onSuccess(MyArea area) {
                    onOriginalSuccess(areaMap(area));
                }
            });
        } else {
            // An unknown type, including null, fails the callback with a validation error and also
            // returns false, so the caller learns of it both ways.
            callback.onFail(unknownType(profileType));
            return false;
        }
        return true;
    }

    @Override
    public void openProfileImage(final Context context, final boolean isPermissionAllow, final String noPermissionMessage,
                                 final PPCallback<String> callback) {
        // Fetches the image list first. Only when that succeeds is the picking dialog shown with
        // the list, and a failure shows the error dialog, which is given the caller's callback.
        PPCallbackDialog<List<String>> images = new PPCallbackDialog<List<String>>(context, null) {
            @Override
            public void onSuccess(List<String> list) {
                new PPProfileImageDialog(context, list, isPermissionAllow, noPermissionMessage, callback).show();
            }

            @Override
            public void onFail(PPException e) {
                PPMemberError.showErrorDialog(context, e, callback);
            }
        };
        // The request's task is attached to the same dialog callback that receives its answer.
        images.setTask(PPMemberApi.requestImageList(images));
    }

    @Override
    public boolean openProfile(final Context context, String profileType, final PPCallback<Map<String, String>> callback) {
        if (PROFILE_NICKNAME.equals(profileType)) {
            // Each dialog's single string result is wrapped by valueAs into a one-entry map. The
            // key can differ from the type: phone becomes phone_number, and image becomes
            // profile_img_url.
            new PPProfileNicknameDialog(context, valueAs(PROFILE_NICKNAME, callback)).show();
        } else if (PROFILE_PHONE.equals(profileType)) {
            new PPProfilePhoneDialog(context, valueAs("phone_number", callback)).show();
        } else if (PROFILE_IMAGE.equals(profileType)) {
            // Image picking reuses openProfileImage with permission passed as allowed and no
            // denial message.
            openProfileImage(context, true, null, valueAs("profile_img_url", callback));
        } else if (PROFILE_GENDER.equals(profileType)) {
            // Fetches the current gender first, so the dialog opens with it selected. A null map
            // opens the dialog with null.
            PPCallbackDialog<Map<String, String>> gender = new PPCallbackDialog<Map<String, String>>(context, null) {
                @Override
                public void onSuccess(Map<String, String> map) {
                    new PPProfileGenderDialog(context, map == null ? null : map.get(PROFILE_GENDER), valueAs(PROFILE_GENDER, callback)).show();
                }

                @Override
                public void onFail(PPException e) {
                    PPMemberError.showErrorDialog(context, e, callback);
                }
            };
            gender.setTask(PPMemberApi.requestGender(gender));
        } else if (PROFILE_AREA.equals(profileType)) {
            PPCallbackDialog<MyArea> area = new PPCallbackDialog<MyArea>(context, null) {
                @Override
                public void onSuccess(MyArea myArea) {
                    // When the server sends no area, the dialog starts from an empty MyArea with
                    // serials 0 and null names. The chosen area is flattened by areaMap, as in
                    // getProfile.
                    new PPProfileAreaDialog(context, myArea != null ? myArea : new MyArea(),
                            new PPCallbackWrapped<Map<String, String>, MyArea>(callback) {
                                @Override
                                public void onSuccess(MyArea chosen) {
                                    onOriginalSuccess(areaMap(chosen));
                                }
                            }).show();
                }

                @Override
                public void onFail(PPException e) {
                    PPMemberError.showErrorDialog(context, e, callback);
                }
            };
            area.setTask(PPMemberApi.requestArea(area));
        } else {
            callback.onFail(unknownType(profileType));
            return false;
        }
        return true;
    }

    @Override
    public void openFriendBlock(Context context, PPCallback<Void> callback) {
        if (!isLogin(callback)) {
            return;
        }
        // The screen is started for a result, so the context must be an Activity; any other
        // context makes this cast throw ClassCastException.
        Activity activity = (Activity) context;
        Intent i = new Intent(activity, PPActivity.class);
        i.putExtra("content", PPFriendBlockFragment.class.getName());
        // The wrapped callback is registered with PPCallbackManager, and the value it returns
        // becomes the request code.
        activity.startActivityForResult(i, PPCallbackManager.registerCallback(new PPCallbackWrapped<Void, Object>(callback) {
            @Override
            public void onFail(PPException e) {
                // Closing the screen is how it ends.
                if (e instanceof PPCancelException) {
                    // A cancel becomes success with null, and any other failure passes on
                    // unchanged.
                    onOriginalSuccess(null);
                } else {
                    super.onFail(e);
                }
            }
        }));
    }

    @Override
    public void unregisterAnonymous(Activity activity, final PPCallback<Boolean> callback) {
        if (!isLogin(callback)) {
            return;
        }
        // Only a logged-in member whose anonymousYn is Y may go on. Anyone else gets an
        // auth-member error, and no screen opens.
        if (PPAuth.Factory.getInstance().getLoginMember().getAnonymousYn() != YN.Y) {
            callback.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_MEMBER.code, "Only a guest account can be unregistered here"));
            return;
        }
        Intent i = new Intent(activity, PPActivity.class);
        i.putExtra("content", PPUnregisterFragment.class.getName());
        // An empty Bundle goes under "bundle" along with the fragment name.
        i.putExtra("bundle", new android.os.Bundle());
        activity.startActivityForResult(i, PPCallbackManager.registerCallback(new PPCallbackWrapped<Boolean, Object>(callback) {
            // Whatever value the screen returns, a success ends the session and clears the
            // device-used and valid-account flags, in that order, before the caller gets TRUE.
            @Override
            public void onSuccess(Object result) {
                ((PPAuthImpl) PPAuth.Factory.getInstance()).logout();
                PPLoginHelper.setDeviceUsed(false);
                PPCiHelper.setValidAccount(false);
                onOriginalSuccess(Boolean.TRUE);
            }
        }));
    }

    /** The dashboard's unregister button: the same confirmation screen. */
    public void unregisterAnonymousConfirm(Activity activity, PPCallback<Boolean> callback) {
        // Delegates fully, so the same login and guest checks apply.
        unregisterAnonymous(activity, callback);
    }

    @Override
    public void certifyValidAccount(Activity activity, String eventCode, PPCallback<PPAccount> callback) {
        // Runs the account check with the third argument true. The account is marked valid only
        // when that check succeeds, and the mark is set before the account passes on to the
        // caller.
        if (isLogin(callback)) {
            PPCiHelper.checkAuthInfo(activity, eventCode, true, new PPCallback<PPAccount>(callback) {
                @Override
                public void onSuccess(PPAccount account) {
                    PPCiHelper.setValidAccount(true);
                    super.onSuccess(account);
                }
            });
        }
    }

    @Override
    public void shareInvitation(final Activity activity, boolean isReview, final PPCallback<Void> callback) {
        if (!isLogin(callback)) {
            return;
        }
        // On success, the server's invitation text goes to the system share chooser. The caller
        // gets success right after the chooser starts, without waiting for anything to be sent.
        PPCallbackDialog<SMSMessage> message = new PPCallbackDialog<SMSMessage>(activity, null) {
            @Override
            public void onSuccess(SMSMessage sms) {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sms.getMessage());
                activity.startActivity(Intent.createChooser(send, null));
                callback.onSuccess(null);
            }

            @Override
            public void onFail(PPException e) {
                PPMemberError.showErrorDialog(activity, e, callback);
            }
        };
        message.setTask(PPFriendApi.requestContactsInvitationMessage(false, isReview, message));
    }

    @Override
    public AsyncTask logout(Activity activity, PPCallback<Boolean> callback) {
        // The local session ends only after the server logout succeeds. Then the valid-account
        // flag is cleared, and true is passed on whatever Boolean the server answered. The
        // request's task is returned to the caller.
        return PPLogoutApi.requestLogout(new PPCallback<Boolean>(callback) {
            @Override
            public void onSuccess(Boolean result) {
                ((PPAuthImpl) PPAuth.Factory.getInstance()).logout();
                PPCiHelper.setValidAccount(false);
                super.onSuccess(true);
            }
        });
    }

    /**
     * Reads the device contacts and the own number, and uploads them gzip-compressed; answers the
     * number the server stored. Needs READ_CONTACTS.
     */
    @Override
    public AsyncTask exportContacts(Context context, final PPCallback<Long> callback) {
        // The background work builds the payload string. On success that string goes to
        // requestContactsExport together with the wrapper's mOriginal callback, so the export's
        // Long answer needs no further conversion here.
        return new PPTask<Context, String>(new PPCallbackWrapped<Long, String>(callback) {
            @Override
            public void onSuccess(String entry) {
                PPFriendApi.requestContactsExport(entry, mOriginal);
            }
        }) {
            @Override
            protected String doWork(Context context) throws PPException {
                // Without READ_CONTACTS, the work throws a permission exception naming that
                // permission before any contact is read.
                if (!PPPermissionManager.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                    throw new PPPermissionException(new String[]{Manifest.permission.READ_CONTACTS});
                }
                Map<String, Object> entry = new HashMap<String, Object>();
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The own entry carries the SIM country code and the device's number, with its
                // remaining three fields null.
                entry.put("self", new ContactsItemSelf(tm.getSimCountryIso(), PPDeviceUtil.getMyNumber(context), null, null, null));
                entry.put("contacts", readContacts(context));
                try {
                    // The map with "self" and "contacts" becomes JSON, then UTF-8 bytes. Those
                    // bytes are compressed by PPStreamUtil and Base64-encoded without line breaks,
                    // so the upload is a single-line string.
                    byte[] json = PPGsonManager.getInstance().toJson(entry).getBytes("UTF-8");
                    return Base64.encodeToString(PPStreamUtil.compress(json), Base64.NO_WRAP);
                } catch (Exception e) {
                    // Any failure while encoding or compressing becomes a PPException with code -1
                    // wrapping the cause.
                    throw new PPException(-1, e);
                }
            }
        }.executeDefaultTaskPool(context);
    }

    private static List<ContactsItem> readContacts(Context context) {
        List<ContactsItem> contacts = new ArrayList<ContactsItem>();
        // Queries phone-number rows, not contacts, so a contact with two numbers yields two items
        // that share one contactId.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
        // A null cursor yields an empty list instead of an error.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column indexes follow the projection: 0 is the contact id, 1 the number and
                    // 2 the display name. The display name is stored as firstName, with lastName
                    // and email left null.
                    ContactsItem item = new ContactsItem(cursor.getString(1), cursor.getString(2), null, null);
                    item.contactId = cursor.getLong(0);
                    contacts.add(item);
                }
            } finally {
                // Closing in finally releases the cursor even when reading a row throws.
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Asks whether the member uses contact friends; if so, asks for the contacts permission,
     * registers this device and uploads its contacts. Answers whether contacts are in use.
     */
    @Override
    public void checkDeviceContacts(final Activity activity, final PPCallback<Boolean> callback) {
        // The steps run in a fixed order: use check, permission, register, export. A null or false
        // answer to the use check ends at once with false and asks for nothing.
        PPFriendApi.requestContactsFriendsUse(new PPCallback<Boolean>(callback) {
            @Override
            public void onSuccess(Boolean use) {
                if (use == null || !use) {
                    super.onSuccess(false);
                    return;
                }
                // When the permission is granted, the device is registered with true and the
                // contacts are exported. The answer is true once the export succeeds, and the
                // uploaded count is dropped.
                PPPermissionManager.grantPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, false, "",
                        new PPCallback<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                PPFriendApi.requestContactsRegister(true, new PPCallbackWrapped<Boolean, Boolean>(callback) {
                                    @Override
                                    public void onSuccess(Boolean registered) {
                                        exportContacts(activity, new PPCallbackWrapped<Boolean, Long>(callback) {
                                            @Override
                                            public void onSuccess(Long count) {
                                                onOriginalSuccess(true);
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onFail(PPException e) {
                                // When granting the permission fails, the server is still told by
                                // registering with false, and the caller then gets false.
                                PPFriendApi.requestContactsRegister(false, new PPCallbackWrapped<Boolean, Boolean>(callback) {
                                    @Override
                                    public void onSuccess(Boolean registered) {
                                        onOriginalSuccess(false);
                                    }
                                });
                            }
                        });
            }
        });
    }

    @Override
    public void openDashboard(Activity activity, PPCallback<PPAccount> callback) {
        if (!isLogin(callback)) {
            return;
        }
        Intent i = new Intent(activity, PPActivity.class);
        i.putExtra("content", PPDashboardFragment.class.getName());
        activity.startActivityForResult(i, PPCallbackManager.registerCallback(new PPCallbackWrapped<PPAccount, Object>(callback) {
            @Override
            public void onSuccess(Object result) {
                // A null result means nothing changed and becomes an empty PPAccount. Any other
                // result must be a PPAccount, or the cast throws.
                onOriginalSuccess(result == null ? new PPAccount() : (PPAccount) result);
            }

            @Override
            public void onFail(PPException e) {
                // Closing the dashboard leaves the account as it is.
                if (e instanceof PPCancelException) {
                    // A cancel is turned into an empty PPAccount, the same as a null result.
                    onOriginalSuccess(new PPAccount());
                } else {
                    super.onFail(e);
                }
            }
        }));
    }

    /**
     * The check and the failure report share one callback. Callers must stop when this returns
     * false, because the callback has already failed.
     */
    private static boolean isLogin(PPCallback<?> callback) {
        if (PPAuth.Factory.getInstance().isLogin()) {
            return true;
        }
        // The error message is the enum constant's name.
        callback.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_MEMBER.code, ErrorCode.API_ERR_AUTH_MEMBER.name()));
        return false;
    }

    private static PPApiException unknownType(String profileType) {
        // The type is put into the message as given, so a null type reads "Unknown profile type:
        // null".
        return new PPApiException(ErrorCode.API_ERR_REQUEST_VALIDATION.code, "Unknown profile type: " + profileType);
    }

    /**
     * A null area yields an empty map. Otherwise serials become decimal strings, so district 11
     * gives "11", and the name entries may hold null values.
     */
    private static Map<String, String> areaMap(MyArea area) {
        Map<String, String> map = new HashMap<String, String>();
        if (area != null) {
            map.put("district_srl", String.valueOf(area.getDistrictSrl()));
            map.put("district_name", area.getDistrictName());
            map.put("county_srl", String.valueOf(area.getCountySrl()));
            map.put("county_name", area.getCountyName());
        }
        return map;
    }

    /** Hands a dialog's single value on as a one-entry map under key. */
    private static PPCallback<String> valueAs(final String key, PPCallback<Map<String, String>> callback) {
        // For example, valueAs("phone_number", cb) turns a dialog result "0101" into the map
        // {phone_number=0101} before passing it on.
        return new PPCallbackWrapped<Map<String, String>, String>(callback) {
            @Override
            public void onSuccess(String value) {
                Map<String, String> map = new HashMap<String, String>();
                map.put(key, value);
                onOriginalSuccess(map);
            }
        };
    }
}
