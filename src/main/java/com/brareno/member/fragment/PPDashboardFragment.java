package com.brareno.member.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.Contact;
import com.brareno.base.PPBase;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPTaskFragment;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPImageUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.member.PPMember;
import com.brareno.member.api.PPFriendApi;
import com.brareno.member.api.PPMemberApi;
import com.brareno.member.api.model.FriendsCheck;
import com.brareno.member.api.model.Member;
import com.brareno.member.api.model.SnsSsoResult;
import com.brareno.member.dialog.PPProfilePhoneDialog;
import com.brareno.member.internal.PPMemberImpl;
import com.brareno.member.model.PPAccount;
import com.brareno.network.api.model.YN;

import java.util.Locale;
import java.util.Map;

public class PPDashboardFragment extends PPTaskFragment<Map<String, Object>> {
    /**
     * The shared auth instance. Every view setter reads the current login member from it, so it
     * must already hold a member when the view is created.
     */
    private PPAuth auth = PPAuth.Factory.getInstance();

    @Override
    protected String getTitle() {
        return getString(R.string.pp_dashboard);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_dashboard;
    }

    @Override
    protected AsyncTask<?, ?, ?> getTask() {
        // One request supplies the three map entries that onSuccess reads: "memberInfo",
        // "friendsCheck" and "ssoToken".
        return PPMemberApi.requestFriendCheckAndMemberInfoAndSsoToken(ppCallback);
    }

    /**
     * Phone and friends-section views, bound in onViewCreated. setContacts uses them, so it must
     * run only after that binding.
     */
    private LinearLayout llFriend;
    private LinearLayout llPhone;
    private TextView tvPhone;

    private Button btnFriendsAllDelete;
    private TextView tvFriendsContacts;
    private Button btnFriendsContacts;
    private Button btnFriendsGameDelete;
    private Button btnFriendsRefresh;
    private TextView tvFriendsRefresh;
    
    /**
     * Bound in onViewCreated and configured only by setFindPw once the SSO result arrives.
     */
    private Button btnFindPw;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        llFriend = view.findViewById(R.id.pp_ll_friend);
        llPhone = view.findViewById(R.id.pp_ll_phone);
        tvPhone = view.findViewById(R.id.pp_tv_phone);
        btnFriendsAllDelete = view.findViewById(R.id.pp_btn_friends_all_delete);
        tvFriendsContacts = view.findViewById(R.id.pp_tv_friends_contacts);
        btnFriendsContacts = view.findViewById(R.id.pp_btn_friends_contacts);
        btnFriendsGameDelete = view.findViewById(R.id.pp_btn_friends_game_delete);
        btnFriendsRefresh = view.findViewById(R.id.pp_btn_friends_refresh);
        tvFriendsRefresh = view.findViewById(R.id.pp_tv_friends_refresh);
        btnFindPw = view.findViewById(R.id.pp_btn_find_pw);

        // These first render from the cached login member. onSuccess repeats the profile and
        // user-type steps once the fresh member arrives.
        setProfile(view);
        setUserTypeView(view);
        setVersion(view);
        setPublisher(view);
        setCopyright(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the dashboard data through the base class's task loading, while the view above
        // already shows cached data.
        onTaskLoad();
    }

    @Override
    protected void onSuccess(Map<String, Object> result) {
        // An absent member leaves the cached views as they are. It also skips the friends and
        // password sections, since both are nested under this check.
        final Member member = (Member) result.get("memberInfo");
        if(member != null) {
            ((PPAuthImpl)auth).setLoginMember(member);
            setProfile(getView());
            setUserTypeView(getView());

            final FriendsCheck friendsCheck = (FriendsCheck) result.get("friendsCheck");
            // The friends section stays hidden unless both the check result and the member's
            // contact record came back.
            if(friendsCheck != null && member.getContact() != null) {
                setContacts(friendsCheck, member.getContact());
            }
            
            final SnsSsoResult snsSsoResult = (SnsSsoResult) result.get("ssoToken");
            if(snsSsoResult != null) {
            	setFindPw(snsSsoResult);
            }
        }
    }

    /**
     * For an anonymous member, the ID label switches to the member-number text and the value shows
     * the numeric ID, formatted with "%d" in the default locale. Otherwise the email is shown. The
     * nickname is shown in both cases.
     */
    private void setProfile(View view) {
        Member member = auth.getLoginMember();
        ImageView ivImage = view.findViewById(R.id.pp_image);
        PPImageUtil.displayImageUserRectangle(context, member.getProfileImgUrl(), ivImage);

        final TextView tvId = view.findViewById(R.id.pp_tv_id);
        if(member.getAnonymousYn() == YN.Y) {
            TextView tvIdGuide = view.findViewById(R.id.pp_tv_id_guide);
            tvIdGuide.setText(R.string.pp_member_number);
            tvId.setText(String.format(Locale.getDefault(), "%d", member.getMemberId()));
        }
        else {
            tvId.setText(member.getEmail());
        }

        final TextView tvNickname = view.findViewById(R.id.pp_tv_nickname);
        tvNickname.setText(member.getNickname());
    }

    private void setUserTypeView(View view) {
        Member member = auth.getLoginMember();

        // Anonymous members get a login button that merges into a full account, a guide text, and
        // the logout button relabelled as unregister. Other members get a logout that asks for
        // confirmation.
        if(member.getAnonymousYn() == YN.Y) {
            Button btnLogin = view.findViewById(R.id.pp_btn_login);
            btnLogin.setVisibility(View.VISIBLE);
            btnLogin.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On merge success, the resulting account goes back to the caller in the
                    // "value" extra and the screen closes.
                    PPMember.Factory.getInstance().merge(getActivity(), new PPCallback<PPAccount>() {
                        @Override
                        public void onSuccess(PPAccount result) {
                            setResult(Activity.RESULT_OK, new Intent().putExtra("value", result));
                            finish();
                        }
                    });
                }
            });

            view.findViewById(R.id.pp_tv_login_guide).setVisibility(View.VISIBLE);

            Button btnLogout = view.findViewById(R.id.pp_btn_logout);
            btnLogout.setText(R.string.pp_dashboard_unregister);
            btnLogout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PPMemberImpl)PPMember.Factory.getInstance()).unregisterAnonymousConfirm(getActivity(), new PPCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            setResult(Activity.RESULT_OK, new Intent().putExtra("value", new PPAccount(true)));
                            finish();
                        }
                    });
                }
            });
        }
        else {
            Button btnLogout =  view.findViewById(R.id.pp_btn_logout);
            btnLogout.setText(R.string.pp_logout);
            btnLogout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the negative button skips logout; any other button starts it,
                            // and the dialog callback is handed the task that logout returns.
                            if (DialogInterface.BUTTON_NEGATIVE != which) {
                                PPCallbackDialog<Boolean> callback = new PPCallbackDialog<Boolean>(context, null) {
                                    @Override
                                    public void onSuccess(Boolean result) {
                                        setResult(Activity.RESULT_OK, new Intent().putExtra("value", new PPAccount(true)));
                                        finish();
                                    }

                                    @Override
                                    public void onFail(PPException e) {
                                        PPDashboardFragment.this.onFail(e);
                                    }
                                };
                                callback.setTask(PPMember.Factory.getInstance().logout(getActivity(), callback));
                            }
                        }
                    };

                    // The confirmation text is formatted with the current member's nickname.
                    PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_dashboard_logout_confirm, auth.getLoginMember().getNickname()), R.string.pp_logout, listener);
                }
            });
        }
    }
    
    /**
     * Only non-anonymous members are handled. An SSO account that cannot be disconnected hides the
     * button; otherwise the button is shown only when the member has an empty registration path.
     * In any other case its visibility is left unchanged.
     */
    private void setFindPw(SnsSsoResult snsSsoResult) {
    	Member member = auth.getLoginMember();
    	if(member.getAnonymousYn() != YN.Y) {
	    	if((snsSsoResult.getSsoYn() == YN.Y) && !snsSsoResult.getIsAbleToDisconnect()) {
	    		btnFindPw.setVisibility(View.GONE);
	    	}
	    	else if(TextUtils.isEmpty(member.getRegPath())) {
	    		btnFindPw.setVisibility(View.VISIBLE);
	    		btnFindPw.setOnClickListener(new OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				// The page URL gets a query with a fixed source value and the default
	    				// locale; for example, a ko_KR locale gives "?from=ppsdk&lang=ko_KR".
	    				PPWebUtil.openUrlView(context, getString(R.string.pp_find_pw_url) + "?from=ppsdk&lang=" + Locale.getDefault().toString());
	    			}
	    		});
	    	}
    	}
    }

    /**
     * Re-entered after each successful friends action with the updated FriendsCheck, so labels,
     * enabled states and click listeners are recomputed from its two flags. setOnClickListener
     * replaces the earlier listeners rather than adding to them.
     */
    private void setContacts(final FriendsCheck friendsCheck, final Contact contact) {
        llFriend.setVisibility(View.VISIBLE);

        // The phone row appears only when the number is non-empty. Tapping it opens an edit dialog
        // whose returned string replaces the shown number.
        if(!TextUtils.isEmpty(contact.getPhoneNumber())) {
            llPhone.setVisibility(View.VISIBLE);
            llPhone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PPProfilePhoneDialog(context, new PPCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            tvPhone.setText(result);
                        }
                    }).show();
                }
            });
            tvPhone.setText(contact.getPhoneNumber());
        }

        // Delete-all is enabled when either kind of friend exists; for example, no contact friends
        // but existing game friends still enables it.
        btnFriendsAllDelete.setEnabled(friendsCheck.isExistContactFriends() || friendsCheck.isExistPpFriends());
        btnFriendsAllDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_NEGATIVE != which) {
                            PPCallbackDialog<Boolean> callback = new PPCallbackDialog<Boolean>(context, null) {
                                @Override
                                public void onSuccess(Boolean result) {
                                    btnFriendsAllDelete.setEnabled(false);
                                    btnFriendsGameDelete.setEnabled(false);
                                    btnFriendsRefresh.setEnabled(false);

                                    // Both flags are cleared before rebuilding, so the redraw
                                    // agrees with the buttons disabled just above.
                                    friendsCheck.setExistContactFriends(false);
                                    friendsCheck.setExistPpFriends(false);
                                    setContacts(friendsCheck, contact);
                                }

                                @Override
                                public void onFail(PPException e) {
                                    PPDashboardFragment.this.onFail(e);
                                }
                            };
                            // Both flags are set here. The contact-only delete passes (false,
                            // true) and the game-only delete passes (true, false).
                            callback.setTask(PPFriendApi.requestFriendsDelete(true, true, callback));
                        }
                    }
                };
                PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_friends_refresh_all_message), R.string.pp_btn_confirm, listener);
            }
        });

        // The contacts row switches between a delete action and a restore action, depending on
        // whether contact friends exist.
        if(friendsCheck.isExistContactFriends()) {
            tvFriendsContacts.setText(R.string.pp_friends_contact_delete);
            btnFriendsContacts.setText(R.string.pp_btn_delete);
            btnFriendsContacts.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DialogInterface.BUTTON_NEGATIVE != which) {
                                PPCallbackDialog<Boolean> callback = new PPCallbackDialog<Boolean>(context, null) {
                                    @Override
                                    public void onSuccess(Boolean result) {
                                        // Delete-all stays enabled while game friends remain,
                                        // judged by whether the game-delete button is still
                                        // enabled.
                                        if(!btnFriendsGameDelete.isEnabled()) {
                                            btnFriendsAllDelete.setEnabled(false);
                                        }
                                        btnFriendsRefresh.setEnabled(false);

                                        friendsCheck.setExistContactFriends(false);
                                        setContacts(friendsCheck, contact);
                                    }

                                    @Override
                                    public void onFail(PPException e) {
                                        PPDashboardFragment.this.onFail(e);
                                    }
                                };
                                callback.setTask(PPFriendApi.requestFriendsDelete(false, true, callback));
                            }
                        }
                    };
                    PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_friends_contact_delete_message), R.string.pp_btn_confirm, listener);
                }
            });
        }
        else {
            tvFriendsContacts.setText(R.string.pp_friends_contact_recovery);
            btnFriendsContacts.setText(R.string.pp_btn_add);
            btnFriendsContacts.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DialogInterface.BUTTON_NEGATIVE != which) {
                                PPCallbackDialog<Boolean> callback = new PPCallbackDialog<Boolean>(context, null) {
                                    @Override
                                    public void onSuccess(Boolean result) {
                                        // A restore re-enables delete-all and refresh, sets the
                                        // flag and redraws. It then starts a contact export right
                                        // away through exportContacts.
                                        btnFriendsAllDelete.setEnabled(true);
                                        btnFriendsRefresh.setEnabled(true);

                                        friendsCheck.setExistContactFriends(true);
                                        setContacts(friendsCheck, contact);
                                        exportContacts();
                                    }

                                    @Override
                                    public void onFail(PPException e) {
                                        PPDashboardFragment.this.onFail(e);
                                    }
                                };
                                callback.setTask(PPFriendApi.requestFriendsRestore(callback));
                            }
                        }
                    };
                    PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_friends_contact_recovery_message), R.string.pp_btn_confirm, listener);
                }
            });
        }

        // Game delete follows the game-friends flag, and refresh (below) follows the
        // contact-friends flag.
        btnFriendsGameDelete.setEnabled(friendsCheck.isExistPpFriends());
        btnFriendsGameDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_NEGATIVE != which) {
                            PPCallbackDialog<Boolean> callback = new PPCallbackDialog<Boolean>(context, null) {
                                @Override
                                public void onSuccess(Boolean result) {
                                    // Delete-all is disabled only when no contact friends remain
                                    // either.
                                    if(!friendsCheck.isExistContactFriends()) {
                                        btnFriendsAllDelete.setEnabled(false);
                                    }
                                    friendsCheck.setExistPpFriends(false);
                                    setContacts(friendsCheck, contact);
                                }

                                @Override
                                public void onFail(PPException e) {
                                    PPDashboardFragment.this.onFail(e);
                                }
                            };
                            callback.setTask(PPFriendApi.requestFriendsDelete(true, false, callback));
                        }
                    }
                };
                PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_friends_game_delete_message), R.string.pp_btn_confirm, listener);
            }
        });

        btnFriendsRefresh.setEnabled(friendsCheck.isExistContactFriends());

        // The last refresh time is shown as year-month-day with a 24-hour hour and minute. Without
        // a refresh date, the text is left as it was.
        if(contact.getRefreshDt() != null) {
            tvFriendsRefresh.setText(getString(R.string.pp_friends_refresh_recent_date, DateFormat.format("yyyy-MM-dd HH:mm", contact.getRefreshDt().getTime())));
        }

        btnFriendsRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exportContacts();
            }
        });
    }

    private void setVersion(View view) {
        TextView tvVersion = view.findViewById(R.id.pp_tv_version);
        tvVersion.setText(PPBase.Factory.getInstance().getSdkVersion());
    }

    private void setPublisher(View view) {
        // The publisher row is shown only when the default locale equals ko_KR or plain ko
        // exactly; a locale such as en_KR does not match.
        if(Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)) {
            view.findViewById(R.id.pp_ll_publisher).setVisibility(View.VISIBLE);

            TextView tvPublisher = view.findViewById(R.id.pp_tv_publisher);
            tvPublisher.setText(R.string.pp_publisher_gms);

            view.findViewById(R.id.pp_tv_publisher_link).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PPWebUtil.openUrlView(context, getString(R.string.pp_publisher_gms_url));
                }
            });
        }
    }

    private void setCopyright(View view) {
        TextView tvCopyright = view.findViewById(R.id.pp_tv_copyright);
        tvCopyright.setText(R.string.pp_copyright);
    }

    /**
     * Asks for READ_CONTACTS first and starts the export only once the permission is granted. On
     * success, the refresh line shows the "recent" wording in place of a date.
     */
    private void exportContacts() {
        String[] permissions = new String[] {
                Manifest.permission.READ_CONTACTS
        };
        PPPermissionManager.grantPermissions(getActivity(), permissions, false, "", new PPCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                PPCallbackDialog<Long> callback = new PPCallbackDialog<Long>(context, null) {
                    @Override
                    public void onSuccess(Long result) {
                        tvFriendsRefresh.setText(getString(R.string.pp_friends_refresh_recent_date, getString(R.string.pp_friends_refresh_recent)));
                    }

                    @Override
                    public void onFail(PPException e) {
                        PPDashboardFragment.this.onFail(e);
                    }
                };
                callback.setTask(PPMember.Factory.getInstance().exportContacts(context, callback));
            }
        });
    }

    @Override
    public boolean isCloseButtonVisible() {
        return true;
    }
}
