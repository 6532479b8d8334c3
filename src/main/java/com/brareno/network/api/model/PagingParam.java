package com.brareno.network.api.model;

/**
 * The requested page, sent as the start and size params.
 */
public class PagingParam {
    public final long start;
    public final long size;

    public PagingParam(long start, long size) {
        this.start = start;
        this.size = size;
    }
}
