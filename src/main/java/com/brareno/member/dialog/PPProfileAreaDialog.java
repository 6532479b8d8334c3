/*
 * Lets the user pick a profile area in two steps, a district and then a county, using one grid.
 * onCreateView loads the top-level list. The first tap records the district in selectArea and
 * loads its counties. A second tap, or an empty county list, completes selectArea and calls
 * onTaskLoad; getTask builds the update from selectArea. onSuccess dismisses the dialog and
 * reports selectArea.
 */
package com.brareno.member.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.member.PPMemberError;
import com.brareno.member.api.PPMemberApi;
import com.brareno.member.api.model.AreaItem;
import com.brareno.member.api.model.MyArea;
import com.brareno.member.widget.PPGridView;
import com.brareno.member.widget.adapter.PPAreaAdapter;

import java.util.List;

public class PPProfileAreaDialog extends PPTaskDialog<Boolean> implements AdapterView.OnItemClickListener {

    private final MyArea myArea;
    private final PPCallback<MyArea> callback;
    private PPAreaAdapter areaAdapter;

    /**
     * Null while districts are shown and non-null once a district is chosen, so onItemClick uses
     * it to tell which step a tap belongs to.
     */
    private MyArea selectArea;


    public PPProfileAreaDialog(Context context, final MyArea myArea, final PPCallback<MyArea> callback) {
        super(context, callback);
        this.myArea = myArea;
        this.callback = callback;
    }



    @Override
    protected String getTitle() {
        return getContext().getString(R.string.pp_profile_area);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_dialog_gridview;
    }

    @Override
    protected AsyncTask<?, ?, ?> getTask() {
        // Dereferences selectArea without a check; onTaskLoad is only called after a district is
        // set, with the county set to the tapped item or 0.
        return PPMemberApi.requestAreaUpdate(selectArea.getDistrictSrl(), selectArea.getCountySrl(), ppCallback);
    }

    @Override
    protected void onCreateView() {
        // Widens the dialog to the full screen width so the grid has room.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);


        PPGridView gridView = (PPGridView) findViewById(R.id.pp_gridview);
        areaAdapter = new PPAreaAdapter(getContext(), myArea);
        gridView.setAdapter(areaAdapter);
        gridView.setOnItemClickListener(this);
        // Depth 1 with code 0 asks for the top-level district list, which has no parent.
        requestArea(1, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AreaItem item = (AreaItem) parent.getAdapter().getItem(position);
        // A null selectArea means the grid holds districts, so this tap chooses a district;
        // otherwise it chooses a county.
        if (selectArea == null) {
            selectArea = new MyArea();
            selectArea.setDistrictSrl(item.getSrl());
            selectArea.setDistrictName(item.getName());

            requestArea(2, selectArea.getDistrictSrl());
        } else {
            selectArea.setCountySrl(item.getSrl());
            selectArea.setCountyName(item.getName());
            onTaskLoad();
        }
    }
    /**
     * Loads the list for a depth (1 for districts, 2 for the counties of district code), refills
     * the adapter and updates the title bar. It answers asynchronously, so the view changes only
     * when the response arrives.
     */
    private void requestArea(final int depth, final long code) {
        PPCallbackDialog<List<AreaItem>> callback = new PPCallbackDialog<List<AreaItem>>(
                getContext(), null) {
            @Override
            public void onSuccess(List<AreaItem> result) {
                areaAdapter.clear();
                for (AreaItem areaItem : result) {
                    areaAdapter.add(areaItem);
                }
                // Going back to depth 1 clears selectArea so the next tap is treated as a district
                // again, and removes the back arrow because there is no earlier step.
                if (depth == 1) {
                    mBarTitle.setTitle(PPProfileAreaDialog.this.getContext().getString(R.string.pp_profile_area));
                    mBarTitle.setPrevImageListener(null);
                    selectArea = null;
                } else {
                    mBarTitle.setTitle(selectArea.getDistrictName());
                    mBarTitle.setPrevImageListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reloads the district list; its depth 1 branch then resets
                            // selectArea.
                            requestArea(1, 0);
                        }
                    });
                    // A district without counties is saved directly
                    if (result.size() == 0) {
                        // Example: district 5 with an empty county list is saved as district 5,
                        // county 0.
                        selectArea.setCountySrl(0);
                        PPProfileAreaDialog.this.onTaskLoad();
                    }
                }
            }

            @Override
            public void onFail(PPException e) {
                PPMemberError.showErrorDialog(PPProfileAreaDialog.this.getContext(), e);
            }
        };
        // Gives the callback dialog the request task it belongs to.
        callback.setTask(PPMemberApi.requestAreaList(depth, code, callback));
    }
    @Override
    protected void onSuccess(Boolean value) {
        dismiss();
        callback.onSuccess(selectArea);
    }
}
