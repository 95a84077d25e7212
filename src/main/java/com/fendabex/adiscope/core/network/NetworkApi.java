/*
 * Declares the HTTP calls the SDK makes, one annotated method per endpoint. Each @Path name
 * matches a {placeholder} in its method's path. GET methods take parameters only as @Path or
 * @Query, and POST methods only as @Path, @Field or @Body. Every method returns an Executor typed
 * to the response model, or to Void where only success matters. Callers get the API from
 * SessionManager.getApiService() and run the Executor through SessionManager.executeWithSession
 * with a Callback, as OfferwallAdController does for the offerwall unit info.
 */
package com.fendabex.adiscope.core.network;

import com.fendabex.adiscope.core.rest.http.Body;
import com.fendabex.adiscope.core.rest.http.Field;
import com.fendabex.adiscope.core.rest.http.Get;
import com.fendabex.adiscope.core.rest.http.Path;
import com.fendabex.adiscope.core.rest.http.Post;
import com.fendabex.adiscope.core.rest.http.Query;
import com.fendabex.adiscope.core.model.InterstitialInfo;
import com.fendabex.adiscope.core.model.MediaInfo;
import com.fendabex.adiscope.core.model.SessionInit;
import com.fendabex.adiscope.core.model.SponsorshipValidateItem;
import com.fendabex.adiscope.core.model.UnitInfo;
import com.fendabex.adiscope.core.model.adv.CompleteOffer;
import com.fendabex.adiscope.core.model.adv.OfferwallInfo;
import com.fendabex.adiscope.core.model.adv.OfferwallLandingInfo;
import com.fendabex.adiscope.core.model.adv.OfferwallUnitInfo;
import com.fendabex.adiscope.core.model.adv.Sponsorship;
import com.fendabex.adiscope.core.model.adv.UserHistory;
import com.fendabex.adiscope.core.model.request.AnalyticsReport;
import com.fendabex.adiscope.model.UnitStatus;
import com.fendabex.adiscope.model.cross.CrossInit;
import com.fendabex.adiscope.model.cross.EndingBanner;
import com.fendabex.adiscope.model.cross.FullScreenBanner;
import com.fendabex.adiscope.model.cross.MoreGamesBanner;
import com.fendabex.adiscope.util.nrest.Executor;

/**
 * The annotation string, not the Java parameter name, is the name on the wire; they differ in
 * several places (childYn as childYN, creativeId as creativesId, bGotoMarket as gotoMarket), so
 * renaming a Java parameter changes nothing on the wire, but editing an annotation string does.
 */
public interface NetworkApi {

    // ==== INTERSTITIAL ==== //

    @Post("/interstitial/statistics/unit/{unitId}/network/{networkId}/view")
    Executor<Void> reportInterstitialView(
            @Path("unitId") String unitId,
            @Path("networkId") String networkId,
            @Field("userId") String encodedUserId
            );



    /**
     * The unit and network group go in the path, while childYN and the encoded user id go in the
     * query; getUnitInfo below has the same shape for video units.
     */
    @Get("/interstitial/v3/info/unit/{unitId}/networkGroup/{networkGroup}")
    Executor<InterstitialInfo> getInterstitialInfo(
            @Path("unitId") String unitId,
            @Path("networkGroup") String networkGroup,
            @Query("childYN") String childYn,
            @Query("userId") String encodedUserId
            );





    // ==== OFFERWALL ==== //
    @Get("/offerwall/v5/requestJoin")
    Executor<OfferwallLandingInfo> requestJoin(
            @Query("campaignKey") String campaignKey,
            @Query("groupId") int groupId,
            @Query("userId") String encodedUserId,
            @Query("network") String network
    );

    /**
     * OfferwallAdController passes getEncodedFullUserId(unitId) here, although the parameter is
     * named encodedUserId, together with the core's childYn value.
     */
    @Get("/offerwall/v2/info/unit/{unitId}")
    Executor<OfferwallUnitInfo> getOfferwallUnitInfo(
            @Path("unitId") String unitId,
            @Query("childYN") String childYn,
            @Query("userId") String encodedUserId
    );

    /**
     * Takes the full encoded user id, as submitInquiry does, and a single excludeAdType string
     * rather than a list.
     */
    @Get("/offerwall/v6/sponsorship/info")
    Executor<Sponsorship> getSponsorship(
            @Query("userId") String encodedFullUserId,
            @Query("excludeAdType") String excludeAdType
    );

    /**
     * Takes the same two query parameters as getSponsorship, but with the plain encoded user id.
     */
    @Get("/offerwall/v5/offerwalls")
    Executor<OfferwallInfo> getOfferwallInfo(
            @Query("userId") String encodedUserId,
            @Query("excludeAdType") String excludeAdType
    );


    /**
     * Uses the same base path as getOfferwallInfo with /done appended, and takes only the user id.
     */
    @Get("/offerwall/v5/offerwalls/done")
    Executor<UserHistory> getUserHistory(@Query("userId") String encodedUserId);

    /**
     * Both ids are ints placed in the path; only the user id goes in the query.
     */
    @Get("/offerwall/v2/sponsorship/validate/item/{itemId}/creatives/{creativesId}/user")
    Executor<SponsorshipValidateItem> getSponsorshipValidateItem(
            @Path("itemId") int itemId,
            @Path("creativesId") int creativeId,
            @Query("userId") String encodedUserId
    );


    /**
     * Despite the get prefix, this is a POST of four form fields, the same campaignKey, groupId,
     * network and userId that requestJoin sends as a query.
     */
    @Post("/offerwall/v5/completeOffer")
    Executor<CompleteOffer> getCompleteOffer(
            @Field("userId") String encodedUserId,
            @Field("network") String network,
            @Field("campaignKey") String campaignKey,
            @Field("groupId") int groupId
    );

    /**
     * Every field is a String, including groupId and itemId, which are ints in the other offerwall
     * calls.
     */
    @Post("/offerwall/v2/inquire")
    Executor<Void> submitInquiry(
            @Field("campaignKey") String campaignKey,
            @Field("adName") String adName,
            @Field("network") String network,
            @Field("name") String name,
            @Field("content") String content,
            @Field("email") String email,
            @Field("userId") String encodedFullUserId,
            @Field("eventId") String eventId,
            @Field("phoneNum") String phoneNum,
            @Field("attendDate") String attendDate,
            @Field("groupId") String groupId,
            @Field("itemId") String itemId,
            @Field("adiscopeTraceId") String adiscopeTraceId,
            @Field("orderId") String orderId
    );

    /**
     * Returns the same UnitStatus type as getUnitStatus, but for an offerwall unit under the
     * offerwall path.
     */
    @Get("/offerwall/v1/status/unit/{unitId}")
    Executor<UnitStatus> getOfferwallStatus(
            @Path("unitId") String unitId,
            @Query("mediaId") String mediaId);




    // ==== VIDEO ==== //
    @Post("/video-v2/reward/{unitId}/{network}/{instanceName}")
    Executor<Void> reportReward(
            @Path("unitId") String unitId,
            @Path("network") String network,
            @Path("instanceName") String instanceName,
            @Field("token") String token,
            @Field("userId") String encodedUserId
    );

    /**
     * Unlike the interstitial view report, this adds the mediation instance name to the path.
     */
    @Post("/video-v2/statistics/unit/{unitId}/network/{networkId}/instance/{instanceName}/view")
    Executor<Void> reportVideoView(
            @Path("unitId") String unitId,
            @Path("networkId") String networkId,
            @Path("instanceName") String instanceName,
            @Field("userId") String encodedUserId
    );


    /**
     * Returns UnitInfo, with the same path, query and user id layout as getInterstitialInfo.
     */
    @Get("/video-v2/v6/info/unit/{unitId}/networkGroup/{networkGroup}")
    Executor<UnitInfo> getUnitInfo(
            @Path("unitId") String unitId,
            @Path("networkGroup") String networkGroup,
            @Query("childYN") String childYn,
            @Query("userId") String encodedUserId
    );





    // ===== MEDIA ==== //
    @Get("/video-v2/v5/info/media")
    Executor<MediaInfo> getMediaInfo();

    /**
     * Takes mediaId as a query parameter; there is no user id.
     */
    @Get("/video-v2/status/unit/{unitId}")
    Executor<UnitStatus> getUnitStatus(
            @Path("unitId") String unitId,
            @Query("mediaId") String mediaId);






    // ==== Session ==== //
    @Post("/session/init")
    Executor<SessionInit> initSession(
            @Field("mediaId") String mediaId,
            @Field("udid") String udid,
            @Field("adid") String adid,
            @Field("time") String time,
            @Field("signature") String signature,
            @Field("packageName") String packageName
    );






    // ==== ANALYTICS ==== //
    @Post("/analytics/v2/report")
    Executor<String> reportAnalytics(
            @Body AnalyticsReport analyticsReport
    );


    // ==== BANNER ==== //
    @Post("/cross/tracking")
    Executor<Void> trackCross(
            @Field("userId") String encodedUserId,
            @Field("category") String category,
            @Field("action") String action,
            @Field("gotoMarket") boolean bGotoMarket,
            @Field("destMediaId") int destMediaId
    );

    /**
     * A POST with no parameters, so anything it needs must come from the request setup outside
     * this interface.
     */
    @Post("/cross/init")
    Executor<CrossInit> getCrossInit();

    /**
     * This and the next two banner calls are parameterless GETs, each returning its own banner
     * model.
     */
    @Get("/cross/fullScreenPopup")
    Executor<FullScreenBanner> getFullScreenBanner();

    @Get("/cross/moreGames")
    Executor<MoreGamesBanner> getMoreGamesBanner();

    @Get("/cross/endingPopup")
    Executor<EndingBanner> getEndingBanner();



}
