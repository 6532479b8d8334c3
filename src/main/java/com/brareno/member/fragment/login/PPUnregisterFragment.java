/*
 * Shows the member's linked apps and, once the user confirms, runs the anonymous-unregister
 * request as this fragment's Boolean task. The adapter is built in onCreate, the views are found
 * in onViewCreated, and onActivityCreated joins them. It attaches a paging listener and fires one
 * load of up to 9999 items. The confirm button opens a dialog whose positive answer calls
 * onTaskLoad, and getTask supplies the request, which reports to the base class's ppCallback.
 */
package com.brareno.member.fragment.login;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.app.request.api.model.App;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.fragment.PPTaskFragment;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.api.PPAppApi;
import com.brareno.member.api.PPLogoutApi;
import com.brareno.member.widget.PPListView;
import com.brareno.member.widget.adapter.PPCommonAdapter;
import com.brareno.member.widget.adapter.PPMoreAdapter;
import com.brareno.member.widget.adapter.model.PPCommonItem;
import com.brareno.network.api.model.PagingList;
import com.brareno.network.api.model.PagingParam;

public class PPUnregisterFragment extends PPTaskFragment<Boolean> {

    private TextView tvListTitle;
    private PPListView listView;
    private Button btnConfirm;
    /**
     * Created in onCreate, before any view exists, so it is ready when onActivityCreated links it
     * to the list view.
     */
    private PPCommonAdapter<App> commonAdapter;

    @Override
    public String getTitle() {
        return getString(R.string.pp_unregister_member);
    }

    @Override
    public int getContentLayout() {
        return R.layout.pp_frag_unregister;
    }

    @Override
    protected AsyncTask<?, ?, ?> getTask() {
        // The request reports its outcome to ppCallback, inherited from the base task fragment,
        // and its Boolean result matches the class's type parameter.
        return PPLogoutApi.requestUnregisterAnonymous(ppCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        commonAdapter = new PPCommonAdapter<App>(context);
        commonAdapter.setArrowShow(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvListTitle = (TextView) view.findViewById(R.id.pp_tv_list_title);
        listView = (PPListView) view.findViewById(R.id.pp_listview);
        btnConfirm = (Button) view.findViewById(R.id.pp_btn_confirm);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        commonAdapter.setHeightBaseOnChildren(listView);

        // onMore fetches a page of the member's apps, and onAddItem turns each returned page into
        // rows and updates the title.
        final PPMoreAdapter.OnMoreListener<App> moreListener = new PPMoreAdapter.OnMoreListener<App>() {
            @Override
            public void onMore(PagingParam nextPagingParam, PPCallback<PagingList<App>> callback) {
                // The page to fetch and the callback to notify both come from the caller; in this
                // class that is the single 0 to 9999 request at the end of onActivityCreated.
                PPAppApi.requestMemberAppList(-1, nextPagingParam, callback);
            }

            @Override
            public void onAddItem(PagingList<App> result) {
                // Clearing first means each result replaces the rows rather than adding to them.
                commonAdapter.clear();
                // A null result or null list leaves the rows empty and the title unchanged.
                if (result != null && result.getList() != null) {
                    // The pixel size is looked up once per result and passed to each app's
                    // getImageUrl.
                    int imgSize = context.getResources().getDimensionPixelSize(R.dimen.pp_img_profile_middle);
                    for (App app : result.getList()) {
                        commonAdapter.add(new PPCommonItem(app.getImageUrl(imgSize), app.getAppTitle()));
                    }

                    // The title shows the total reported in the result, which is not computed from
                    // the rows added above.
                    tvListTitle.setText(getString(R.string.pp_unregister_list, result.getTotal()));
                }
            }
        };
        // The adapter is linked to the list view and the listener before it is set on the list.
        commonAdapter.setMoreFooterView(listView, moreListener);
        listView.setAdapter(commonAdapter);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_unregister_message), R.string.pp_btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts unregistering; any other answer does
                        // nothing.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            onTaskLoad();
                        }
                    }
                });
            }
        });

        // loading app list
        moreListener.onMore(new PagingParam(0, 9999), commonAdapter.callback);
    }

    @Override
    public boolean isCloseButtonVisible() {
        // Shows a close button on this screen.
        return true;
    }
}
