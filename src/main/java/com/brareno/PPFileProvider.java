package com.brareno;

import android.support.v4.content.FileProvider;

/**
 * Gives content URIs for the SDK's temporary files (pp_temp), e.g. for the camera.
 */
public class PPFileProvider extends FileProvider {
}
