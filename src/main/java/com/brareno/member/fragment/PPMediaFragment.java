/*
 * Headless fragment that opens the camera or the image picker, depending on the "mediaType"
 * argument, and hands back an image file path to its host activity in the "value" result extra.
 * The camera writes into a temp file created before launch, which tempFile keeps until the result
 * arrives. A picked gallery image is resolved to a file and copied. Missing arguments, unknown
 * types and a missing handler app each end the activity, the last one after a confirmation dialog.
 */
package com.brareno.member.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.brareno.PPFileProvider;
import com.brareno.R;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPFileUtil;
import com.brareno.member.model.MediaType;
import com.brareno.member.util.PPMediaUtil;

import java.io.File;

public class PPMediaFragment extends Fragment {
    /**
     * Request codes that onActivityResult matches to tell camera results from gallery results.
     */
    private static final int RESULT_PICK_FROM_CAMERA = 10;
    private static final int RESULT_PICK_FROM_ALBUM = 11;

    /**
     * Set in onCameraActionStart and read when the camera result returns.
     */
    private File tempFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments there is no media type to act on, so the activity closes at once.
        if(getArguments() == null) {
            getActivity().finish();
        }
        else {
            MediaType mediaType = (MediaType)getArguments().getSerializable("mediaType");
            if(MediaType.ALBUM.equals(mediaType)) {
                if(!onAlbumActionStart()) {
                    PPDialogUtil.makeConfirmDialog(getActivity(), getString(R.string.pp_profile_image_error_gallery), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                }
            }
            else if(MediaType.CAMERA.equals(mediaType)) {
                if(!onCameraActionStart()) {
                    PPDialogUtil.makeConfirmDialog(getActivity(), getString(R.string.pp_profile_image_error_camera), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                }
            }
            else {
                getActivity().finish();
            }
        }
    }

    private boolean onCameraActionStart() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Returns false when no app handles image capture, which makes onCreate show the camera
        // error dialog. No temp file is created in that case.
        if(takePictureIntent.resolveActivity(getActivity().getPackageManager()) == null) {
            return false;
        }

        tempFile = PPFileUtil.createTempFile(getContext(), "jpg");
        // The camera receives a content URI for the temp file from the provider whose authority is
        // the app's package name plus ".PPFileProvider".
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, PPFileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".PPFileProvider", tempFile));
        getActivity().startActivityForResult(takePictureIntent, RESULT_PICK_FROM_CAMERA);

        return true;
    }

    private boolean onAlbumActionStart() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        // setType alone would clear the data, so the check and the launch would see other intents.
        intent.setDataAndType(intent.getData(), "image/*");
        if(intent.resolveActivity(getActivity().getPackageManager()) == null) {
            return false;
        }
        getActivity().startActivityForResult(intent, RESULT_PICK_FROM_ALBUM);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as the user cancelling, finishes without setting a result.
        if(resultCode != Activity.RESULT_OK) {
            getActivity().finish();
            return;
        }

        if(RESULT_PICK_FROM_CAMERA == requestCode) {
            // If the camera reported success but the temp file does not exist, the activity ends
            // without a result.
            if(!tempFile.exists()) {
                getActivity().finish();
                return;
            }

            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("value", tempFile.getAbsolutePath()));
            getActivity().finish();
        }
        else if(RESULT_PICK_FROM_ALBUM == requestCode) {
            // The picked URI is resolved to a file, which is copied, and the copy's path is
            // returned. If copying throws, the activity still finishes, but with no result set.
            File oriFile = PPMediaUtil.getMediaFileFromUri(getContext(), data.getData());
            if(oriFile != null && oriFile.exists()) {
                try {
                    getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("value", PPFileUtil.copyFile(getContext(), oriFile).getAbsolutePath()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                getActivity().finish();
            }
            else {
                getActivity().finish();
            }
        }
        else {
            // An unrecognised request code also just finishes the activity.
            getActivity().finish();
        }
    }
}
