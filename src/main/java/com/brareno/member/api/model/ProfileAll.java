/*
 * Read-only bundle of all profile values that getProfile answers. It has no setters or constructor
 * arguments, so only deserialization fills it.
 */
package com.brareno.member.api.model;

/**
 * Every profile value of the member, as the game receives it.
 */
public class ProfileAll {
    private String nickname;
    private String gender;
    private String profileImgUrl;
    /**
     * The area here is only names, without the district and county serials that MyArea carries.
     */
    private String districtName;
    private String countyName;
    private String phoneNumber;

    public String getNickname() {
        return nickname;
    }

    public String getGender() {
        return gender;
    }

    public String getProfileImgUrl() {
        return profileImgUrl;
    }

    public String getDistrictName() {
        return districtName;
    }

    public String getCountyName() {
        return countyName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
