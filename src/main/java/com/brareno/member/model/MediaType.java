package com.brareno.member.model;

/**
 * Where a picture comes from.
 */
public enum MediaType {
    ALBUM, CAMERA
}
