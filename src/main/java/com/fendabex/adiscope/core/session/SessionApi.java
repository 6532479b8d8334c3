/*
 * Declares the HTTP endpoints of the ad service as annotated methods. SessionManager turns this
 * interface into a working client with httpClient.create. Each method builds a request from its
 * path template and parameters, and returns an ApiCall that callers either execute on the spot or
 * enqueue. Placeholders in braces are filled from the matching PathParam arguments.
 */
package com.fendabex.adiscope.core.session;

import com.fendabex.adiscope.core.network.ApiCall;
import com.fendabex.adiscope.core.network.annotation.BodyParam;
import com.fendabex.adiscope.core.network.annotation.GetPath;
import com.fendabex.adiscope.core.network.annotation.NamedQueryParam;
import com.fendabex.adiscope.core.network.annotation.PathParam;
import com.fendabex.adiscope.core.network.annotation.PostPath;
import com.fendabex.adiscope.core.network.annotation.QueryParam;
import com.fendabex.adiscope.core.model.OfferwallUnitInfo;
import com.fendabex.adiscope.core.model.SessionInit;
import com.fendabex.adiscope.core.model.SponsorshipInfo;
import com.fendabex.adiscope.core.model.SponsorshipValidateItem;
import com.fendabex.adiscope.core.model.VideoInfo;
import com.fendabex.adiscope.core.model.VideoUnitInfo;
import com.fendabex.adiscope.core.model.request.AnalyticsReport;
import com.fendabex.adiscope.model.UnitStatus;

public interface SessionApi {
    /**
     * Used synchronously by the session init task. The signature is an HMAC of mediaId, udid and
     * adid keyed by the media secret. The SessionInit body supplies the key that is later sent as
     * a Bearer Authorization header.
     */
    @GetPath(value = "/session/init")
    ApiCall<SessionInit> initSession(@QueryParam(value = "mediaId") String mediaId,
                                            @QueryParam(value = "udid") String udid,
                                            @QueryParam(value = "adid") String adid,
                                            @QueryParam(value = "signature") String signature,
                                            @QueryParam(value = "packageName") String packageName);

    // Video
    @GetPath(value = "/video/statistics/unit/{unitId}/network/{networkId}/view")
    ApiCall<Void> sendVideoView(@PathParam(value = "unitId") String unitId,
                                       @PathParam(value = "networkId") String networkId);

    /**
     * The unit ID fills {unitId}; the method takes no other parameters.
     */
    @PostPath(value = "/video/info/unit/{unitId}")
    ApiCall<VideoUnitInfo> getVideoUnitInfo(@PathParam(value = "unitId") String unitId);

    /**
     * Takes no parameters at all; the request is just the fixed path.
     */
    @PostPath(value = "/video/v2/info/media")
    ApiCall<VideoInfo> getVideoInfo();


    // Offerwall
    @GetPath(value = "/offerwall/v1/statistics/unit/{unitId}/view")
    ApiCall<Void> sendOfferwallView(@PathParam(value = "unitId") String unitId,
                                           @QueryParam(value = "primaryNetwork") String primaryNetwork);

    @PostPath(value = "/offerwall/v1/info/unit/{unitId}")
    ApiCall<OfferwallUnitInfo> getOfferwallUnitInfo(@PathParam(value = "unitId") String unitId);

    // sponsorship offerwall
    @PostPath(value = "/offerwall/v1/sponsorship/info")
    ApiCall<SponsorshipInfo> getSponsorshipInfo(@NamedQueryParam(value = "userId") String userId);

    /**
     * Both integer IDs fill the path, while the user ID goes through NamedQueryParam rather than
     * QueryParam.
     */
    @PostPath(value = "/offerwall/v1/sponsorship/validate/item/{itemId}/creatives/{creativesId}/user")
    ApiCall<SponsorshipValidateItem> validateSponsorshipItem(@PathParam(value = "itemId") int itemId,
                                                             @PathParam(value = "creativesId") int creativesId,
                                                             @NamedQueryParam(value = "userId") String userId);


    /**
     * Here the item ID is a QueryParam, unlike validateSponsorshipItem, where it is part of the
     * path.
     */
    @GetPath(value = "/offerwall/v1/sponsorship/statistics/click")
    ApiCall<Void> sendSponsorshipClick(@QueryParam(value = "itemId") int itemId);

    // Client for Analytics
    @GetPath(value = "/analytics/report")
    ApiCall<String> sendAnalyticsReport(@BodyParam AnalyticsReport analyticsReport);

    // Client for Unit status
    @PostPath(value = "/session/status/unit/{unitId}")
    ApiCall<UnitStatus> getUnitStatus(@PathParam(value = "unitId") String unitId);
}
