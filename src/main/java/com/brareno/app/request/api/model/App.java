/*
 * Holds the description of one app as returned by PPAppApi.requestAppInfo: identity, titles,
 * platform and feature flags, shop links, dates, price and images. It is plain data with getters
 * only; the four text getters for shop URLs and descriptions substitute "" for null, and
 * getImageUrl picks one of several title image URLs keyed by width.
 */
package com.brareno.app.request.api.model;

import com.brareno.network.api.model.YN;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 앱 정보
 */
public class App implements Serializable {
    /**
     * A fixed value keeps previously serialized instances readable after fields are added or
     * changed.
     */
    private static final long serialVersionUID = -542554398700687959L;

    private String developerName;

    private long appId;

    private String mobileLaunchInfo;

    private String appTitle;

    /**
     * Defaults to N when nothing else sets it.
     */
    private YN androidYn = YN.N;

    private YN iosYn = YN.N;

    /**
     * Unlike the platform flags, this one defaults to Y.
     */
    private YN adultAuthYn = YN.Y;

    private Date releaseDt;

    private YN leaderboardYn;

    private YN achievementYn;

    private long totalMembers;

    private Date lastLoginDt;

    private Date loginDt;

    private String shortShopUrl;

    private String shopUrl;

    private String longDesc;

    private String shortDesc;

    private String publisherName;

    /**
     * Keys are image widths written as decimal strings, which getImageUrl parses as integers; a
     * non-numeric key makes getImageUrl throw NumberFormatException.
     */
    private Map<String, String> titleImgUrls = new HashMap<String, String>();

    private YN forumYn;

    private String ratingAvg;

    private int appPrice;

    private String appCategoryTitle;

    private int point;

    private String publisher;
    private Date lastUpdated;
    private YN installAppMissionYn;

    public String getDeveloperName() {
        return developerName;
    }

    public long getAppId() {
        return appId;
    }

    public String getMobileLaunchInfo() {
        return mobileLaunchInfo;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public YN getAdultAuthYn() {
        return adultAuthYn;
    }

    public Date getReleaseDt() {
        return releaseDt;
    }

    public YN getLeaderboardYn() {
        return leaderboardYn;
    }

    public YN getAchievementYn() {
        return achievementYn;
    }

    public long getTotalMembers() {
        return totalMembers;
    }

    public Date getLastLoginDt() {
        return lastLoginDt;
    }

    public Date getLoginDt() {
        return loginDt;
    }

    /**
     * The four text getters from here down return "" in place of null, so callers can use the
     * result directly, for example in UI text.
     */
    public String getShortShopUrl() {
        return (shortShopUrl == null) ? "" : shortShopUrl;
    }

    public String getShopUrl() {
        return (shopUrl == null) ? "" : shopUrl;
    }

    public String getShortDesc() {
        return (shortDesc == null) ? "" : shortDesc;
    }

    public String getLongDesc() {
        return (longDesc == null) ? "" : longDesc;
    }

    @Override
    public String toString() {
        return "App [appId=" + appId + ", mobileLaunchInfo=" + mobileLaunchInfo + ", appTitle=" + appTitle + ", androidYn="
                + androidYn + ", iosYn=" + iosYn + ", adultAuthYn=" + adultAuthYn + ", releaseDt=" + releaseDt
                + ", leaderboardYn=" + leaderboardYn + ", achievementYn=" + achievementYn + ", totalMembers=" + totalMembers
                + ", developerName=" + developerName + ", lastLoginDt=" + lastLoginDt + ",loginDt=" + loginDt
                + ", shortShopUrl=" + shortShopUrl + ", shopUrl=" + shopUrl + ", longDesc=" + longDesc + ", shortDesc="
                + shortDesc + ", publisherName=" + publisherName + ", titleImgUrls=" + titleImgUrls + ", forumYn=" + forumYn
                + ", ratingAvg=" + ratingAvg + ", appPrice=" + appPrice + ", appCategoryTitle=" + appCategoryTitle
                + ", point=" + point + ", installAppMissionYn=" + installAppMissionYn + ", lastUpdated=" + lastUpdated + "]";
    }


    /**
     * Get the image url matching the given width.
     * (the image size should be same as titleImgUrls's key)
     *
     * @param imageWidthSize the image width size to be loaded
     * @return the url of the largest image not wider than imageWidthSize, or of the largest image if none fits
     */
    public String getImageUrl(int imageWidthSize) {
        // Stays null and is returned when the map is null or empty.
        String imageUrl = null;

        if (titleImgUrls != null && !titleImgUrls.isEmpty()) {
            List<Integer> keyArray = new ArrayList<Integer>();
            Integer targetKey = 0;

            // The widths are parsed into a separate list, so they can be sorted as numbers rather
            // than as strings.
            for (String key : titleImgUrls.keySet()) {
                keyArray.add(Integer.parseInt(key));
            }

            // Sorting ascending and then reversing leaves the widths largest first, so the first
            // match below is the largest one that fits.
            Collections.sort(keyArray);
            Collections.reverse(keyArray);

            // For keys {"100","200","400"} and a width of 250, the order is [400, 200, 100], and
            // 200 is the first key that is at most 250.
            for (Integer key : keyArray) {
                if (key <= imageWidthSize) {
                    targetKey = key;
                    break;
                }
            }

            // 0 doubles as the marker for no match. With the keys above and a width of 50, nothing
            // fits, and the URL for 400 is returned instead.
            if (targetKey == 0) { // no image size at or below imageWidthSize
                if (keyArray.size() == 0) {
                    return null;
                }

                // Index 0 is the largest width after the reverse.
                return titleImgUrls.get(keyArray.get(0).toString()).toString();
            }

            return titleImgUrls.get(targetKey.toString()).toString();
        }

        return imageUrl;
    }

    public YN getAndroidYn() {
        return androidYn;
    }

    public YN getIosYn() {
        return iosYn;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public YN getForumYn() {
        return forumYn;
    }

    public String getRatingAvg() {
        return ratingAvg;
    }

    public int getAppPrice() {
        return appPrice;
    }

    public String getAppCategoryTitle() {
        return appCategoryTitle;
    }

    public int getPoint() {
        return point;
    }

    public YN getInstallAppMissionYn() {
        return installAppMissionYn;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public String getPublisher() {
        return publisher;
    }
}
