/*
 * Immutable-by-constructor value holding an image URL, a title and a sub text for an adapter row;
 * the one- and two-argument constructors delegate to the full one, passing null for whatever they
 * omit.
 */
package com.brareno.member.widget.adapter.model;

public class PPCommonItem {

    private final String imgUrl;
    private final String title;
    private String sub;

    public PPCommonItem(String title) {
        this(null, title, null);
    }

    public PPCommonItem(String imgUrl, String title) {
        this(imgUrl, title, null);
    }

    public PPCommonItem(String imgUrl, String title, String sub) {
        this.imgUrl = imgUrl;
        this.title = title;
        this.sub = sub;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSub() {
        return sub;
    }
}
