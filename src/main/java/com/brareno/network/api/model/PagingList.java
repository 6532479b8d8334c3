/*
 * Generic page of results filled from JSON by Gson: the items plus start, next and total counters
 * and a "more" flag. nextPageParam turns that page into the parameters for the following request.
 */
package com.brareno.network.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PagingList<T> {

    /**
     * Defaults stay when the JSON lacks a field, so a response without a list leaves it null.
     */
    private List<T> list = null;
    private long start = 0;
    private long next = 0;// 다음 페이지 Index
    private long total = 0;

    @SerializedName("more")
    private boolean hasMore = false;

    public List<T> getList() {
        return list;
    }

    public long getStart() {
        return start;
    }

    public long getNext() {
        return next;
    }

    public long getTotal() {
        return total;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    @Override
    public String toString() {
        return "PagingList [list=" + list + ", start=" + start + ", next=" + next + ", total=" + total + ", hasMore=" + hasMore + "]";
    }

    public PagingParam nextPageParam() {
        // The second argument is this page's width. Example: start 20, next 40 gives
        // PagingParam(40, 20). When hasMore is false the result is null, signalling the last page.
        return hasMore ? new PagingParam(next, next - start) : null;
    }

}
