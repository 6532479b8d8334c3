package com.brareno.base.exception;

import java.io.Serializable;

/**
 * A PPTask ran past its timeout, code -4.
 */
public class PPTimeoutException extends PPException implements Serializable {
    private static final int PP_ERROR_CODE_TIMEOUT = -4;

    public PPTimeoutException() {
        super(PP_ERROR_CODE_TIMEOUT, "Request timed out");
    }
}
