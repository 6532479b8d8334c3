package com.brareno.member.api.model;

import java.io.Serializable;

/**
 * A friend found through the device contacts, and whether the member blocks them.
 */
public class ContactFriend implements Serializable {
    private long memberId;
    private String nickname;
    private String profileImgUrl;
    private boolean block;

    public long getMemberId() {
        return memberId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImgUrl() {
        return profileImgUrl;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }
}
