package com.brareno.banner.api.model;

import com.brareno.network.api.model.YN;

/**
 * A banner: an image (IMG) with a link, or an html page; how many days it may be hidden, whether
 * it is shown alone, and whether its link opens inside the app.
 */
public class Banner {
    private long appBannerId;
    private String appBannerCd;
    private String imgUrl;
    private String htmlUrl;
    private String linkUrl;
    private long hideDays;
    private YN singleYn;
    private YN innerWebViewYn;

    public long getAppBannerId() {
        return appBannerId;
    }

    public String getAppBannerCd() {
        return appBannerCd;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public long getHideDays() {
        return hideDays;
    }

    public YN getSingleYn() {
        return singleYn;
    }

    public YN getInnerWebViewYn() {
        return innerWebViewYn;
    }
}
