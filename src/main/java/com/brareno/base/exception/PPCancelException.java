package com.brareno.base.exception;

import java.io.Serializable;

/**
 * The user or the SDK cancelled the work, code -3.
 */
public class PPCancelException extends PPException implements Serializable {
    private static final int PP_ERROR_CODE_CANCEL = -3;

    public PPCancelException() {
        this("Cancelled");
    }

    public PPCancelException(String errorMsg) {
        super(PP_ERROR_CODE_CANCEL, errorMsg);
    }
}
