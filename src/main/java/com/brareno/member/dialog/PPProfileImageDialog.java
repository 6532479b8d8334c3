/*
 * Changes the profile image in one of two ways. Tapping a grid entry stores its string in
 * mSelectImage, and onTaskLoad then sends it through getTask. When the config enables it, the
 * album or camera path checks permission, opens the media chooser, center-crops the file in a
 * PPTask, and uploads it. That path takes the new URL from the response and calls onSuccess(true)
 * directly. Both paths end in onSuccess, which dismisses the dialog and reports mSelectImage.
 */
package com.brareno.member.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.task.PPTask;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPFileUtil;
import com.brareno.member.PPMemberConfig;
import com.brareno.member.PPMemberError;
import com.brareno.member.api.PPMemberApi;
import com.brareno.member.model.MediaType;
import com.brareno.member.util.PPMediaUtil;
import com.brareno.member.widget.PPGridView;
import com.brareno.member.widget.adapter.PPImageAdapter;

import java.io.File;
import java.util.List;
import java.util.Map;

public class PPProfileImageDialog extends PPTaskDialog<Boolean> implements AdapterView.OnItemClickListener {
    /**
     * Size passed to the center-crop resize before upload.
     */
    private static final int THUMBNAIL_SIZE = 108;
    private final PPCallback<String> mCallback;
    private final List<String> mImageList;

    /**
     * Set by a grid tap before the update task runs, or from the upload response; whatever it
     * holds is reported on success.
     */
    private String mSelectImage;
    /**
     * The three-argument constructor leaves this false, so album and camera taps then only show
     * mNoPermissionMessage.
     */
    private boolean mIsPermissionAllow;
    private String mNoPermissionMessage;


    public PPProfileImageDialog(Context context, List<String> imageList,
                                final PPCallback<String> callback) {
        super(context, callback);
        this.mImageList = imageList;
        this.mCallback = callback;
    }

    public PPProfileImageDialog(Context context, List<String> imageList, boolean isPermissionAllow,
                                String noPermissionMessage, final PPCallback<String> callback) {
        this(context, imageList, callback);
        this.mIsPermissionAllow = isPermissionAllow;
        this.mNoPermissionMessage = noPermissionMessage;
    }

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.pp_profile_image);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_dialog_image;
    }

    @Override
    protected AsyncTask<?, ?, ?> getTask() {
        return PPMemberApi.requestImageUpdate(mSelectImage, ppCallback);
    }

    @Override
    protected void onCreateView() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        PPGridView gridView = (PPGridView) findViewById(R.id.pp_gridview);
        gridView.setOnItemClickListener(this);
        // The media row is shown and wired only when the config enables it; otherwise only the
        // grid is offered.
        if (PPMemberConfig.enableCameraGalleryProfile()) {
            findViewById(R.id.pp_ll_media).setVisibility(View.VISIBLE);
            findViewById(R.id.pp_ll_album).setOnClickListener(this);
            // Camera option is hidden on API 24+ when the app also targets 24+
            try {
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                int targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
                // Example: an app targeting 24 on a device running 26 hides the camera row; an app
                // targeting 23 on the same device keeps it.
                if(targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    findViewById(R.id.pp_ll_camera).setVisibility(View.GONE);
            } catch (PackageManager.NameNotFoundException e) {
                // If the app cannot read its own package info, the camera row is hidden as well.
                findViewById(R.id.pp_ll_camera).setVisibility(View.GONE);
            }

            // The listener is attached even when the row is hidden; a GONE view receives no taps.
            findViewById(R.id.pp_ll_camera).setOnClickListener(this);
        }

        gridView.setAdapter(new PPImageAdapter(getContext(), gridView, mImageList));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pp_ll_album || v.getId() == R.id.pp_ll_camera) {
            if(!mIsPermissionAllow)
                PPDialogUtil.makeConfirmDialog(mContext, mNoPermissionMessage);
            else if(v.getId() == R.id.pp_ll_album)
                openMediaAction(MediaType.ALBUM);
            else
                openMediaAction(MediaType.CAMERA);
        } else {
            super.onClick(v);
        }
    }

    private void openMediaAction(MediaType mediaType) {
        // Casts mContext to Activity, so this dialog must be built with an Activity context or a
        // ClassCastException is thrown. The chooser result is treated as a file path string.
        PPMediaUtil.openMediaChooser((Activity) this.mContext, mediaType, new PPCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                resizeImageAndUpload(new File((String) result));
            }
        });
    }

    /**
     * Resizes in a background PPTask, then hands both the original and the resized file to the
     * upload. If resizing fails, a generic error is shown and no file is deleted.
     */
    private void resizeImageAndUpload(final File imageFile) {
        PPCallbackDialog<File> callback = new PPCallbackDialog<File>(getContext(), null) {
            @Override
            public void onSuccess(File resizeImage) {
                uploadImageFile(imageFile, resizeImage);
            }
            @Override
            public void onFail(PPException e) {
                PPDialogUtil.makeConfirmDialog(PPProfileImageDialog.this.mContext,
                        PPProfileImageDialog.this.mContext.getString(R.string.pp_profile_image_error_update));
            }
        };
        PPTask<File, File> resizeTask = new PPTask<File, File>(callback) {
            @Override
            protected File doWork(File imageFile) throws PPException {
                return PPMediaUtil.resizeWithCenterCropBitmapFile(PPProfileImageDialog.this.mContext, imageFile, THUMBNAIL_SIZE);
            }
        };
        // Links the callback dialog to its task before the task starts.
        callback.setTask(resizeTask);
        resizeTask.execute(imageFile);
    }

    /**
     * Uploads only the resized file. On success it deletes both files, then finishes without
     * running getTask. On failure it shows the error, keeps both files and leaves the dialog open.
     */
    private void uploadImageFile(final File oriImageFile, final File resizeImageFile) {
        PPCallbackDialog<Map<String, String>> callback = new PPCallbackDialog<Map<String, String>>(
                getContext(), null) {
            @Override
            public void onSuccess(Map<String, String> value) {
                PPFileUtil.deleteFile(oriImageFile);
                PPFileUtil.deleteFile(resizeImageFile);
                // If the response has no "profile_img_url" key, mSelectImage becomes null and null
                // is reported to the caller.
                mSelectImage = value.get("profile_img_url");
                PPProfileImageDialog.this.onSuccess(true);
            }

            @Override
            public void onFail(PPException e) {
                PPMemberError.showErrorDialog(PPProfileImageDialog.this.getContext(), e);
            }
        };

        callback.setTask(PPMemberApi.requestImageFileUpdate(resizeImageFile, callback));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item is the image string from mImageList.
        this.mSelectImage = (String) parent.getAdapter().getItem(position);
        onTaskLoad();
    }

    @Override
    protected void onSuccess(Boolean value) {
        dismiss();
        mCallback.onSuccess(mSelectImage);
    }

}
