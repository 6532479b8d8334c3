/*
 * Permission-denied exception with the fixed code 900 that also carries the denied permission
 * names. Its getErrorValue adds them as a "permissions" JSON array beside "error_message", so they
 * appear in getMessage output.
 */
package com.brareno.base.exception;

import com.google.gson.JsonObject;
import com.brareno.base.manager.PPGsonManager;

import java.io.Serializable;

public class PPPermissionException extends PPException implements Serializable {
    private static final int PP_ERROR_CODE_PERMISSION = 900;
    private final String[] mPermission;

    public PPPermissionException(String[] permission) {
        super(PP_ERROR_CODE_PERMISSION, "Permission denied");
        mPermission = permission;
    }

    @Override
    public JsonObject getErrorValue() {
        JsonObject errorResult = super.getErrorValue();
        errorResult.add("permissions", PPGsonManager.getInstance().toJsonTree(mPermission));
        return errorResult;
    }

    public String[] getPermission() {
        return mPermission;
    }
}
