package com.brareno.network.model;

/**
 * HTTP verbs; name() is what the connection sends.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE
}
