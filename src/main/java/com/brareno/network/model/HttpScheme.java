package com.brareno.network.model;

/**
 * URI schemes; name() in lower case is the scheme.
 */
public enum HttpScheme {
    HTTP, HTTPS
}
