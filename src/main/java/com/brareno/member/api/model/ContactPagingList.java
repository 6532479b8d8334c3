package com.brareno.member.api.model;

import com.brareno.network.api.model.PagingList;

/**
 * A page of contact friends.
 */
public class ContactPagingList<T> extends PagingList<T> {
}
