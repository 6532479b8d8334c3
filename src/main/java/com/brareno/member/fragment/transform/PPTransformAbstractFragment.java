/*
 * Base for the account-transform screens, built on the login fragment with the shared "approve
 * exceeded" layout. onCreate reads the AuthInfo argument, which later steps use, and the title
 * depends on whether the current member is anonymous. The reset-password link opens the reset
 * screen with the current ID as "email". setLastLoginId fills a dropdown with the account's PMANG
 * IDs instead of filling in a last-used ID.
 */
package com.brareno.member.fragment.transform;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;

import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.base.model.PPArguBundle;
import com.brareno.member.api.model.AuthId;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.member.fragment.PPPasswordResetFragment;
import com.brareno.member.fragment.login.PPLoginFragment;
import com.brareno.network.api.model.YN;

/**
 * 계정전환 화면
 */
public abstract class PPTransformAbstractFragment extends PPLoginFragment {

    /**
     * Null when the "authInfo" argument is missing; the subclasses check this in onViewCreated and
     * leave the screen.
     */
    protected AuthInfo authInfo;

    @Override
    public String getTitle() {
        return PPAuth.Factory.getInstance().getLoginMember().getAnonymousYn() == YN.Y ? getString(R.string.pp_login_merge) : getString(R.string.pp_login_exist);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_login_approve_exceeded;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments to be set on the fragment, otherwise getArguments() returns null and
        // this call throws.
        this.authInfo = (AuthInfo) getArguments().getSerializable("authInfo");
    }

    private View tvResetPw;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept as a field so onActivityCreated can attach its listener after the view is built.
        tvResetPw = view.findViewById(R.id.pp_tv_reset_pw);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tvResetPw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies this fragment's arguments and adds the current ID value under "email" for
                // the reset screen.
                addContent(Fragment.instantiate(context, PPPasswordResetFragment.class.getName(),
                        new PPArguBundle(getArguments()).putString("email", editId.getEditValue()).getBundle()));
            }
        });
    }

    @Override
    protected void setLastLoginId() {
        // Returns early for a null or empty list, so the field shows no dropdown arrow and gets no
        // adapter.
        if (authInfo.getPmangids() == null || authInfo.getPmangids().isEmpty()) {
            return;
        }
        // PMANG 계정 ID만 드롭다운 목록에 추가
        editId.getIconArrow().setVisibility(View.VISIBLE);
        // Set on the field first and filled afterwards; entries whose code is not "PMANG" are
        // skipped.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.pp_row_dropdown);
        editId.getAutoCompleteTextView().setAdapter(adapter);
        for (AuthId id : authInfo.getPmangids()) {
            if ("PMANG".equals(id.getSnsCd())) {
                adapter.add(id.getPmangId());
            }
        }
        // 입력으로 자동완성이 뜨지 않도록 높은 임계값 설정
        editId.getAutoCompleteTextView().setThreshold(100);
        // Shows the dropdown only if at least one PMANG ID was added; posting to the main looper
        // runs it as a later main-thread message, not during this call.
        if (!adapter.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    editId.getAutoCompleteTextView().showDropDown();
                }
            });
        }
    }
}
