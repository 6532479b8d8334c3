/*
 * Shows the member's contact friends in a paged list, and a tap flips a friend's blocked state.
 * Pages come from requestContactsFriendsList through the adapter's more-footer listener and are
 * appended to the friends list. showFriends then rebuilds every adapter row from that list. A tap
 * sends requestFriendBlock with the opposite of the current flag. The local flag flips and the
 * rows redraw only when the answer is TRUE. Rows are added in the same order as the friends list,
 * so a list position indexes both.
 */
package com.brareno.member.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPFragment;
import com.brareno.member.PPMemberError;
import com.brareno.member.api.PPFriendApi;
import com.brareno.member.api.PPMemberApi;
import com.brareno.member.api.model.ContactFriend;
import com.brareno.member.api.model.ContactPagingList;
import com.brareno.member.widget.PPListView;
import com.brareno.member.widget.adapter.PPCommonAdapter;
import com.brareno.member.widget.adapter.PPMoreAdapter;
import com.brareno.member.widget.adapter.model.PPCommonItem;
import com.brareno.network.api.model.PagingList;
import com.brareno.network.api.model.PagingParam;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's contact friends, page by page; tapping a friend blocks or unblocks them.
 */
public class PPFriendBlockFragment extends PPFragment {
    /**
     * Each page asks for 20 friends, and the first request starts from 0.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Only addAll grows this list, and it is never cleared, so it holds every loaded page and is
     * the source for both the rows and the taps.
     */
    private final List<ContactFriend> friends = new ArrayList<ContactFriend>();
    private PPCommonAdapter<ContactFriend> adapter;

    @Override
    protected String getTitle() {
        return getString(R.string.pp_friend_block);
    }

    @Override
    public boolean isCloseButtonVisible() {
        return true;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_friend_block;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PPListView listView = (PPListView) view.findViewById(R.id.pp_listview);
        adapter = new PPCommonAdapter<ContactFriend>(context);
        adapter.setArrowShow(false);
        adapter.setMoreFooterView(listView, new PPMoreAdapter.OnMoreListener<ContactFriend>() {
            @Override
            public void onAddItem(PagingList<ContactFriend> result) {
                // Appending keeps the earlier pages, and showFriends then redraws all rows from
                // the start.
                friends.addAll(result.getList());
                showFriends();
            }

            @Override
            public void onMore(PagingParam paging, PPCallback<PagingList<ContactFriend>> callback) {
                PPFriendApi.requestContactsFriendsList(paging,
                        new PPCallbackWrapped<PagingList<ContactFriend>, ContactPagingList<ContactFriend>>(callback) {
                            @Override
                            public void onSuccess(ContactPagingList<ContactFriend> page) {
                                onOriginalSuccess(page);
                            }
                        });
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the list size are ignored, so a tap on any extra row cannot
                // index out of range.
                if (position < friends.size()) {
                    toggleBlock(friends.get(position));
                }
            }
        });
        // The first page is requested by hand through the adapter's own listener and callback, so
        // it takes the same path as later pages.
        adapter.onMoreListener.onMore(new PagingParam(0, PAGE_SIZE), adapter.callback);
    }

    private void toggleBlock(final ContactFriend friend) {
        PPCallbackDialog<Boolean> callback = new PPCallbackDialog<Boolean>(context, null) {
            @Override
            public void onSuccess(Boolean done) {
                // A null or FALSE answer leaves the flag and the rows as they were.
                if (Boolean.TRUE.equals(done)) {
                    friend.setBlock(!friend.isBlock());
                    showFriends();
                }
            }

            @Override
            public void onFail(PPException e) {
                PPMemberError.showErrorDialog(context, e);
            }
        };
        // Asks for the inverse of the current flag. For example, an unblocked friend sends true.
        // The returned task is attached to the dialog callback that receives the answer.
        callback.setTask(PPMemberApi.requestFriendBlock(friend.getMemberId(), !friend.isBlock(), callback));
    }

    private void showFriends() {
        // Change notifications are off while rows are cleared and re-added, so the list is
        // notified once at the end instead of once per row.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (ContactFriend friend : friends) {
            // A blocked friend gets the blocked label as the third value, and an unblocked friend
            // gets null.
            adapter.add(new PPCommonItem(friend.getProfileImgUrl(), friend.getNickname(),
                    friend.isBlock() ? getString(R.string.pp_friend_blocked) : null));
        }
        adapter.notifyDataSetChanged();
    }
}
