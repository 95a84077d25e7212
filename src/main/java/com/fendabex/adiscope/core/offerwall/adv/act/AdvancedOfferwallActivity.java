/*
 * Runs the full-screen offerwall. It resolves a unit id and ad-type filters from a deep link or
 * intent extras, fetches the unit settings, then sends three parallel requests (sponsorships,
 * offerwall campaigns, user history); each callback decrements a shared counter. When the counter
 * reaches zero, buildCampaignLists merges the three results into per-category lists sorted by
 * reward, and the default sub-menu view is shown. MenuController builds and toggles the two rows
 * of sub-menu items, FragmentSwitcher hides and shows one tagged fragment per view, and
 * ClickTracker stores per-view click counts and reports them. Static marks let callers flag
 * campaigns as removed or replaced, and onResume applies and then clears them.
 */
package com.fendabex.adiscope.core.offerwall.adv.act;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.util.ClientConfig;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.util.PackageUtils;
import com.fendabex.adiscope.core.model.adv.AdType;
import com.fendabex.adiscope.core.model.adv.CampaignDone;
import com.fendabex.adiscope.core.model.adv.OfferwallDefaultConfig;
import com.fendabex.adiscope.core.model.adv.OfferwallInfo;
import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.model.adv.OfferwallUnitInfo;
import com.fendabex.adiscope.core.model.adv.Sponsorship;
import com.fendabex.adiscope.core.model.adv.SponsorshipItem;
import com.fendabex.adiscope.core.model.adv.UserHistory;
import com.fendabex.adiscope.core.network.SessionManager;
import com.fendabex.adiscope.core.offerwall.adv.list.BaseOfferwallFragment;
import com.fendabex.adiscope.core.offerwall.adv.list.CpaFragment;
import com.fendabex.adiscope.core.offerwall.adv.list.EventFragment;
import com.fendabex.adiscope.core.offerwall.adv.list.FreeChargingFragment;
import com.fendabex.adiscope.core.offerwall.adv.list.HistoryCompletedFragment;
import com.fendabex.adiscope.core.offerwall.adv.list.HistoryHelpFragment;
import com.fendabex.adiscope.core.offerwall.adv.list.RecommendListFragment;
import com.fendabex.adiscope.core.offerwall.adv.list.OngoingFragment;
import com.fendabex.adiscope.core.offerwall.adv.widget.GnbItemView;
import com.fendabex.adiscope.core.offerwall.adv.widget.ImageCache;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallLauncher;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallResourceUtils;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.support.v4.app.Fragment;
import com.fendabex.adiscope.core.support.v4.app.FragmentActivity;
import com.fendabex.adiscope.core.support.v4.app.FragmentManager;
import com.fendabex.adiscope.core.support.v4.app.FragmentTransaction;
import com.fendabex.adiscope.util.ResId;
import com.fendabex.adiscope.util.Utils;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 전면 오퍼월 Activity
 * <p>
 * 하나의 액티비티에서 Tab 과 Fragment 를 변경해주는 구조
 */
public class AdvancedOfferwallActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Static, so one cache is shared by every instance of this activity for the life of the
     * process.
     */
    public static ImageCache imageCache = new ImageCache();
    /**
     * Marks set through the static setters below. applyRemovals, which onResume calls, applies
     * them to the lists and fragments and then resets all six to null, so each mark takes effect
     * once.
     */
    public static OfferwallItem replacedItem;
    public static OfferwallItem replacementItem;
    public static OfferwallItem removedItem;
    public static OfferwallItem removedCampaign;
    public static SponsorshipItem removedSponsorship;
    public static SponsorshipItem removedSponsorshipAlt;
    /**
     * Number of refresh requests recorded by incrementRefreshCount. flushPendingRefresh turns any
     * positive count into a single history reload and then resets it to zero.
     */
    private static int pendingRefreshCount = 0;
    /**
     * Static so that getUnitId and the static nested ClickTracker can read it. A new instance
     * overwrites the value an earlier one set.
     */
    private static String unitId;
    /**
     * Set by setReturnToHistory and consumed by the next onResume, which then switches to the
     * ongoing history view.
     */
    private static boolean returnToHistory;
    /**
     * Filled once per instance from the deep link or the intent extras. Every entry of adTypes
     * also appears here with the "SP_" prefix, for example "CPA" next to "SP_CPA".
     */
    private final ArrayList<String> excludeSponsorshipTypes = new ArrayList<>();
    private final ArrayList<String> adTypes = new ArrayList<>();
    /**
     * Result lists filled by buildCampaignLists. reloadAll clears them first, because
     * buildCampaignLists only appends.
     */
    private final List<SponsorshipItem> sponsorshipItems = new ArrayList<>();
    private final List<OfferwallItem> cpiItems = new ArrayList<>();
    private final List<OfferwallItem> cpeItems = new ArrayList<>();
    private final List<OfferwallItem> cpaItems = new ArrayList<>();
    private final List<OfferwallItem> cpsItems = new ArrayList<>();
    /**
     * Helpers created in onCreate before any request is sent. They call back into this activity,
     * so they live exactly as long as it does.
     */
    FragmentSwitcher fragmentSwitcher;
    MenuController menuController;
    ClickTracker clickTracker;
    /**
     * Unit settings, taken from the intent extras or from the unit info response. initViews and
     * onLoadFinished read its default config, so it must be set before either runs.
     */
    private OfferwallUnitInfo unitInfo;
    /**
     * Overlay shown while requests are in flight. It has its own close button, which carries the
     * same close tag as the toolbar one.
     */
    private View loadingView;
    /** 사용자 참여중 광고 리스트 */
    private List<CampaignDone> attendedCampaigns = new ArrayList<>();
    /** 사용자 참여완료 광고 리스트 */
    private List<CampaignDone> doneCampaigns = new ArrayList<>();
    /** 서버API 를 3가지로 쪼개서 호출하고, 응답을 기다림. */
    private int pendingLoads;
    /**
     * Raw responses of the three parallel requests. Each stays null if its request fails, and
     * buildCampaignLists then treats that source as empty.
     */
    private Sponsorship sponsorship;
    private OfferwallInfo offerwallInfo;
    private UserHistory userHistory;
    /**
     * Tab views kept with their tags, which onClick uses to tell the two tabs apart.
     */
    private View offerwallTab;
    private View historyTab;
    /**
     * Orders sponsorships by reward, largest first: compare(100, 50) returns -1, so 100 is placed
     * before 50, and equal rewards give 0.
     */
    Comparator<SponsorshipItem> sponsorshipRewardComparator = new Comparator<SponsorshipItem>() {
        @Override
        public int compare(SponsorshipItem o1, SponsorshipItem o2) {
            long reward1 = o1.getRewardAmount();
            long reward2 = o2.getRewardAmount();
            // Comparing instead of subtracting means no overflow can flip the sign when two
            // rewards are far apart.
            return (reward1 <= reward2) ? ((reward1 == reward2) ? 0 : 1) : -1;
        }
    };
    /**
     * Same largest-reward-first order for campaigns. buildCampaignLists sorts all four category
     * lists with it, and because Collections.sort is stable, equal rewards keep their previous
     * relative order.
     */
    Comparator<OfferwallItem> offerwallRewardComparator = new Comparator<OfferwallItem>() {
        @Override
        public int compare(OfferwallItem o1, OfferwallItem o2) {
            long reward1 = o1.getRewardAmount();
            long reward2 = o2.getRewardAmount();
            return (reward1 <= reward2) ? ((reward1 == reward2) ? 0 : 1) : -1;
        }
    };
    /**
     * Newest attendance first: for times 200 and 100, compare(200, 100) returns -1, so 200 comes
     * before 100.
     */
    Comparator<CampaignDone> attendTimeComparator = new Comparator<CampaignDone>() {
        @Override
        public int compare(CampaignDone o1, CampaignDone o2) {
            long time1 = o1.getAttendTime();
            long time2 = o2.getAttendTime();
            return time1 > time2 ? -1 : (time1 == time2 ? 0 : 1);
        }
    };
    /**
     * Newest completion first, worked the same way as attendTimeComparator but keyed on the done
     * time.
     */
    Comparator<CampaignDone> doneTimeComparator = new Comparator<CampaignDone>() {
        @Override
        public int compare(CampaignDone o1, CampaignDone o2) {
            long time1 = o1.getDoneTime();
            long time2 = o2.getDoneTime();
            return time1 > time2 ? -1 : (time1 == time2 ? 0 : 1);
        }
    };
    /**
     * True from onCreate until onDestroy. The list and history callbacks check it and return early
     * once it is false, so a late response does not touch the views or the pending counter of a
     * finished screen.
     */
    private boolean isAlive;

    /**
     * Each call adds one, but the count is only tested for being above zero, so several calls
     * still cause a single history reload.
     */
    public static void incrementRefreshCount() {
        pendingRefreshCount++;
    }

    /**
     * Extracts the unit id and the excluded ad types (bit flags) from the deep link path.
     */
    private void parseDeepLink(Uri deepLinkUri) {
        // The leading slash is dropped before splitting, so a path "/a/unit/5" gives ["a", "unit",
        // "5"]. Index 1 is read as the unit id and index 2 as the type flags. A path with one
        // segment gives no unit id, and the unit info request then fails with a notice.
        String[] params = deepLinkUri.getPath().replaceFirst("/", "").split("/");
        unitId = params.length > 1 ? params[1] : null;
        ArrayList<String> adTypeList = new ArrayList<>();
        try {
            // A missing third segment or a non-numeric one throws here, and the catch leaves both
            // type lists empty.
            int flags = Integer.parseInt(params[2]);
            // This turns the decimal flag into four binary digits. For example, 5 gives "101",
            // which is read as the number 101 and padded to "0101", so CPI and CPA are added.
            // Digit 0 stands for 8 (CPS), digit 1 for 4 (CPI), digit 2 for 2 (CPE) and digit 3 for
            // 1 (CPA). Flags 0 to 15 map exactly onto these four types.
            // Locale.US keeps the digits ASCII for the '1' checks below.
            String bits = String.format(Locale.US, "%04d", Integer.parseInt(Integer.toBinaryString(flags)));
            if (bits.charAt(0) == '1') adTypeList.add("CPS");
            if (bits.charAt(1) == '1') adTypeList.add("CPI");
            if (bits.charAt(2) == '1') adTypeList.add("CPE");
            if (bits.charAt(3) == '1') adTypeList.add("CPA");
        } catch (Exception e) {
        }
        // Each parsed type feeds the offerwall filter as is and the sponsorship filter with a
        // prefix, so CPI becomes SP_CPI.
        adTypes.addAll(adTypeList);
        for (String adType : adTypeList) {
            excludeSponsorshipTypes.add("SP_" + adType);
        }
    }

    /**
     * Marks an item for removal on the next applyRemovals, without also deleting it from the raw
     * campaign list.
     */
    public static void setRemovedItem(OfferwallItem item) {
        setRemovedItemWithFlag(item, false);
    }

    /**
     * Marks an in-place swap. applyRemovals acts on it only when both arguments are non-null, and
     * puts the replacement at the index the old item held.
     */
    public static void setReplacedItem(OfferwallItem item, OfferwallItem replacement) {
        replacedItem = item;
        replacementItem = replacement;
    }

    /**
     * With the flag set, the item is also stored in removedCampaign, so applyRemovals deletes it
     * from offerwallInfo's raw campaign list as well as from the category lists.
     */
    public static void setRemovedItemWithFlag(OfferwallItem item, boolean removeJoiningCpi) {
        removedItem = item;
        if (removeJoiningCpi) removedCampaign = item;
    }

    /**
     * Sets only removedSponsorship. applyRemovals then drops the matching wrapped items from the
     * category lists but keeps the item in the raw sponsorship list.
     */
    public static void setRemovedSponsorship(SponsorshipItem item) {
        removedSponsorship = item;
    }

    /**
     * With the flag set, removedSponsorshipAlt is also set. applyRemovals then deletes the item
     * from the raw sponsorship list as well and notifies the recommend fragment.
     */
    public static void setRemovedSponsorshipWithFlag(SponsorshipItem item, boolean removeJoiningCps) {
        removedSponsorship = item;
        if (removeJoiningCps) removedSponsorshipAlt = item;
    }

    /**
     * 3개 중 1개
     */
    private void requestSponsorship(List<String> excludeSponsorshipTypes) {
        // Joins the list with commas: ["SP_CPI", "SP_CPA"] prints as "[SP_CPI, SP_CPA]", and
        // dropping the brackets leaves "SP_CPI, SP_CPA".
        String excludeSponsorshipAdTypeList = Arrays.toString(excludeSponsorshipTypes.toArray()).replace("[", "").replace("]", "");
        Executor<Sponsorship> getSponsorship = SessionManager.getApiService().getSponsorship(AdiscopeCore.getInstance().getEncodedFullUserId(unitId), excludeSponsorshipAdTypeList);
        SessionManager.getInstance().executeWithSession(getSponsorship, new Callback<Sponsorship>() {
            @Override
            public void onResponse(Executor<Sponsorship> executor, Response<Sponsorship> response) {
                if (!isAlive) return;
                if (response.isSuccessful()) {
                    sponsorship = response.body();
                    if (sponsorship != null && sponsorship.getItems() != null) {
                        List<SponsorshipItem> rawListSponsorship = new ArrayList<>();
                        for (SponsorshipItem item : sponsorship.getItems()) {
                            // In debug mode the ad type is appended to the advertiser name so that
                            // it shows on screen.
                            if (ClientConfig.isDebugMode()) {
                                item.setAdvertiserName(item.getAdvertiserName() + "{" + item.getAdType() + "}");
                            }
                            if (item.getAdType() != null && AdType.isSponsorship(item.getAdType())) {
                                rawListSponsorship.add(item);
                            }
                        }
                        Logger.log("rawListSponsorship : " + rawListSponsorship.size());
                        // The filtered list replaces the response's items, so buildCampaignLists
                        // and applyRemovals only ever see sponsorship-typed items.
                        sponsorship.setItems(rawListSponsorship);
                    }
                }
                onLoadFinished();
            }

            @Override
            public void onFailure(Executor<Sponsorship> executor, Throwable error) {
                if (!isAlive) return;
                onLoadFinished();
            }
        });
    }

    /**
     * 3개 중 1개
     */
    private void requestOfferwall(List<String> adTypes) {
        String adFilterList = Arrays.toString(adTypes.toArray()).replace("[", "").replace("]", "");
        Executor<OfferwallInfo> getOffers = SessionManager.getApiService().getOfferwallInfo(AdiscopeCore.getInstance().getEncodedFullUserId(unitId), adFilterList);
        SessionManager.getInstance().executeWithSession(getOffers, new Callback<OfferwallInfo>() {
            @Override
            public void onResponse(Executor<OfferwallInfo> executor, Response<OfferwallInfo> response) {
                if (!isAlive) return;
                if (response.isSuccessful()) {
                    offerwallInfo = response.body();
                    if (offerwallInfo != null && offerwallInfo.getCampaignList() != null) {
                        List<OfferwallItem> rawListOfferwall = new ArrayList<>();
                        for (OfferwallItem item : offerwallInfo.getCampaignList()) {
                            // In debug mode the title gains the ad type, group id, campaign key,
                            // sponsorship item id (-1 when there is none), network and rejoin
                            // flag, plus "-isTop" for top-placed items.
                            if (ClientConfig.isDebugMode()) {
                                int sponsorshipItemId = -1;
                                if (item.getSponsorshipItem() != null) {
                                    sponsorshipItemId = item.getSponsorshipItem().getItemId();
                                }
                                String itemTitle = item.getTitle()
                                        + "{" + item.getAdType()
                                        + ", " + item.getGroupId()
                                        + ", " + item.getCampaignKey()
                                        + ", " + sponsorshipItemId
                                        + ", " + item.getNetwork()
                                        + ", " + item.isRejoinable()
                                        + "}";
                                if (item.isTopPlace()) itemTitle += "-isTop";
                                item.setTitle(itemTitle);
                            }
                            if (item.getAdType() != null && AdType.isOfferwall(item.getAdType())) {
                                rawListOfferwall.add(item);
                            }
                        }
                        Logger.log("rawListOfferwall : " + rawListOfferwall.size());
                        offerwallInfo.setCampaignList(rawListOfferwall);
                    }
                }
                onLoadFinished();
            }

            @Override
            public void onFailure(Executor<OfferwallInfo> executor, Throwable error) {
                if (!isAlive) return;
                onLoadFinished();
            }
        });
    }

    /**
     * The status bar color can only be set from API 21 on, so older devices keep their default
     * bar.
     */
    private void applyStatusBarColor(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = context.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(OfferwallResourceUtils.getThemeColor(this));
        }
    }

    /**
     * showOrCreate returns the tag it switched to, or VIEW_NONE when nothing changed. A repeat
     * click on the current view is therefore neither counted nor causes a history reload.
     */
    private void showView(String viewTag) {
        switch (fragmentSwitcher.showOrCreate(viewTag)) {
            case FragmentSwitcher.VIEW_RECOMMEND:
                clickTracker.countRecommendClick();
                break;

            case FragmentSwitcher.VIEW_CPI:
                clickTracker.countInstallClick();
                break;

            case FragmentSwitcher.VIEW_CPA:
                clickTracker.countCpaClick();
                break;

            case FragmentSwitcher.VIEW_EVENT:
                clickTracker.countCpsClick();
                break;

            // Both history views fetch the user history again every time they become visible.
            case FragmentSwitcher.VIEW_ONGOING:
                clickTracker.countOngoingClick();
                loadUserHistory();
                break;

            case FragmentSwitcher.VIEW_COMPLETE:
                clickTracker.countCompleteClick();
                loadUserHistory();
                break;

            case FragmentSwitcher.VIEW_HELP:
                clickTracker.countHelpClick();
                break;

            case FragmentSwitcher.VIEW_NONE:
            default:
                break;
        }
    }

    public static String getUnitId() {
        return unitId;
    }

    /**
     * Fetches the unit settings for the deep link path. On success it finishes the setup that
     * onCreate does directly for the extras path: initViews, reloadAll and the status bar color.
     */
    private void requestUnitInfo() {
        final String userId = AdiscopeCore.getInstance().getEncodedFullUserId(unitId);
        Executor<OfferwallUnitInfo> getOfferwallUnitInfo = SessionManager.getApiService().getOfferwallUnitInfo(unitId, AdiscopeCore.getInstance().getChildYn(), userId);
        SessionManager.getInstance().executeWithSession(getOfferwallUnitInfo, new Callback<OfferwallUnitInfo>() {
            @Override
            public void onResponse(Executor<OfferwallUnitInfo> executor, Response<OfferwallUnitInfo> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // An inactive unit, or one that fails the family policy, shows an error and
                    // stops before any view is built.
                    if (!response.body().isUnitActive()) {
                        OfferwallLauncher.showError(AdvancedOfferwallActivity.this, AdiscopeError.SERVER_SETTING_ERROR);
                        Logger.log("유닛 정보 받아오기 실패 - " + AdiscopeError.SERVER_SETTING_ERROR);
                        return;
                    }
                    if (!response.body().isAllowedFamilyPolicy()) {
                        OfferwallLauncher.showError(AdvancedOfferwallActivity.this, AdiscopeError.GOOGLE_FAMILY_ERROR);
                        Logger.log("유닛 정보 받아오기 실패 - " + AdiscopeError.GOOGLE_FAMILY_ERROR);
                        return;
                    }
                    unitInfo = response.body();
                    // The theme type is set before initViews, so the colors initViews reads come
                    // from this unit's theme.
                    AdiscopeCore.getInstance().setCloudFrontDomain(unitInfo.getGuid());
                    OfferwallResourceUtils.setThemeType(unitInfo.getApiOfferwallThemeType());
                    Logger.log("getOfferwallUnitInfo() => onResponse: offerwallUnitInfo =" + String.valueOf(unitInfo));
                    Bundle params = new Bundle();
                    params.putString("userId", AdiscopeCore.getInstance().getEncodedUserId());
                    params.putString("unitId", unitId);
                    // The view event is sent before the unit id check, so an empty id still
                    // produces one offerwallView event before the screen finishes.
                    ReportQueue.getInstance().enqueue("offerwallView", params);
                    if (TextUtils.isEmpty(unitId)) {
                        AdvancedOfferwallActivity.this.finish();
                        return;
                    }
                    initViews();
                    reloadAll();
                    applyStatusBarColor(AdvancedOfferwallActivity.this);
                    return;
                }
                // Reached for an error status or an empty body; transport failures go to onFailure
                // instead.
                OfferwallLauncher.showError(AdvancedOfferwallActivity.this, AdiscopeError.INTERNAL_ERROR);
                Logger.log("유닛 정보 받아오기 실패 - " + AdiscopeError.INTERNAL_ERROR);
            }

            @Override
            public void onFailure(Executor<OfferwallUnitInfo> executor, Throwable error) {
                OfferwallLauncher.showError(AdvancedOfferwallActivity.this, AdiscopeError.NETWORK_ERROR);
                Logger.log("유닛 정보 받아오기 실패 - " + AdiscopeError.NETWORK_ERROR);
            }
        });
    }

    /**
     * Styles the offerwall tab as active and the history tab as disabled; applyHistoryTabStyle
     * does the reverse with the swapped icons and colors.
     */
    private void applyOfferwallTabStyle() {
        View view_offerwall = findViewById(ResId.getId(this, "view_offerwall"));
        view_offerwall.setBackgroundResource(OfferwallResourceUtils.getDrawableId(this, "_ic_offerwall"));
        View view_history = findViewById(ResId.getId(this, "view_history"));
        view_history.setBackgroundResource(OfferwallResourceUtils.getDrawableId(this, "_ic_history_reverse"));
        TextView tv_offerwall_menu = findViewById(ResId.getId(this, "tv_offerwall_menu"));
        tv_offerwall_menu.setTextColor(OfferwallResourceUtils.getColor(this, "_title_color"));
        TextView tv_history_menu = findViewById(ResId.getId(this, "tv_history_menu"));
        tv_history_menu.setTextColor(OfferwallResourceUtils.getColor(this, "_title_disable_color"));
    }

    private void applyHistoryTabStyle() {
        View view_offerwall = findViewById(ResId.getId(this, "view_offerwall"));
        view_offerwall.setBackgroundResource(OfferwallResourceUtils.getDrawableId(this, "_ic_offerwall_reverse"));
        View view_history = findViewById(ResId.getId(this, "view_history"));
        view_history.setBackgroundResource(OfferwallResourceUtils.getDrawableId(this, "_ic_history"));
        TextView tv_offerwall_menu = findViewById(ResId.getId(this, "tv_offerwall_menu"));
        tv_offerwall_menu.setTextColor(OfferwallResourceUtils.getColor(this, "_title_disable_color"));
        TextView tv_history_menu = findViewById(ResId.getId(this, "tv_history_menu"));
        tv_history_menu.setTextColor(OfferwallResourceUtils.getColor(this, "_title_color"));
    }

    /**
     * Only the two tab tags are handled; any other tag leaves the tabs unchanged.
     */
    private void selectTab(String tabTag) {
        if (tabTag.equals("TAG_TAB_OFFERWALL")) {
            applyOfferwallTabStyle();
            menuController.showOfferwallMenu();
        } else if (tabTag.equals("TAG_TAB_HISTORY")) {
            applyHistoryTabStyle();
            menuController.showHistoryMenu();
        }
    }

    /**
     * Inflates the layout and registers this activity as the click listener for the tabs and both
     * close buttons, so onClick routes every click by its view tag. unitInfo must already be set,
     * because the sub-menus are built from its default config.
     */
    private void initViews() {
        setContentView(ResId.getLayoutId(getApplication(), "nps_activity_advanced_offerwall"));
        loadingView = findViewById(ResId.getId(this, "layout_loading"));
        View layout_main_menu = findViewById(ResId.getId(this, "layout_main_menu"));
        layout_main_menu.setBackgroundColor(OfferwallResourceUtils.getThemeColor(this));
        final TextView tv_offerwall_menu = findViewById(ResId.getId(this, "tv_offerwall_menu"));
        // Both titles start with the active color; selectTab later dims one of them.
        tv_offerwall_menu.setTextColor(OfferwallResourceUtils.getColor(this, "_title_color"));
        final TextView tv_history_menu = findViewById(ResId.getId(this, "tv_history_menu"));
        tv_history_menu.setTextColor(OfferwallResourceUtils.getColor(this, "_title_color"));
        offerwallTab = findViewById(ResId.getId(this, "layout_offerwall"));
        offerwallTab.setTag("TAG_TAB_OFFERWALL");
        offerwallTab.setOnClickListener(this);
        historyTab = findViewById(ResId.getId(this, "layout_history"));
        historyTab.setTag("TAG_TAB_HISTORY");
        historyTab.setOnClickListener(this);
        // The toolbar close button and the loading overlay's close button share one tag, so either
        // one finishes the activity.
        final View iv_close = findViewById(ResId.getId(this, "iv_close"));
        iv_close.setTag("TAG_CLOSE");
        iv_close.setOnClickListener(this);
        final View iv_loadingExitButton = findViewById(ResId.getId(this, "iv_loading_close"));
        iv_loadingExitButton.setTag("TAG_CLOSE");
        iv_loadingExitButton.setOnClickListener(this);
        menuController.setupMenus(unitInfo.getOfferwallDefaultConfig());
    }

    /**
     * 3개의 요청이 모두 끝나 pendingLoads 값이 0이 되면 목록과 첫 화면을 구성함.
     */
    private void onLoadFinished() {
        // Each of the three request callbacks calls this once, and only the call that brings the
        // count to 0 builds the screen. The decrement happens before the isAlive check, so the
        // count stays in step even when the screen is gone.
        pendingLoads--;
        if (pendingLoads == 0) {
            if (!isAlive) return;
            // After setupMenus, currentMenu is already the offerwall row, so on first load this
            // only restyles the tabs.
            selectTab("TAG_TAB_OFFERWALL");

            buildCampaignLists();

            /**
             * 처음 오퍼월 실행 화면 지정
             */
            String defaultActiveOfferwall = "";
            // The first config flagged as default tab wins. With no configs at all, the recommend
            // view is shown here and the default case below asks for it again; showOrCreate then
            // returns VIEW_NONE, so the click is counted only once.
            if (getUnitInfo().getOfferwallDefaultConfig() != null) {
                for (OfferwallDefaultConfig config : getUnitInfo().getOfferwallDefaultConfig()) {
                    if (config.getDefaultTab()) {
                        defaultActiveOfferwall = config.getName() + "Tab";
                        break;
                    }
                }
            } else {
                showView(FragmentSwitcher.VIEW_RECOMMEND);
            }

            // Only "CPE" reaches the install view here. A default config named "CPI" gives
            // "CPITab", which falls through to the recommend view.
            switch (defaultActiveOfferwall) {
                case "CPETab":
                    menuController.checkItemByTag(FragmentSwitcher.VIEW_CPI);
                    showView(FragmentSwitcher.VIEW_CPI);
                    break;

                case "CPATab":
                    menuController.checkItemByTag(FragmentSwitcher.VIEW_CPA);
                    showView(FragmentSwitcher.VIEW_CPA);
                    break;

                case "CPSTab":
                    menuController.checkItemByTag(FragmentSwitcher.VIEW_EVENT);
                    showView(FragmentSwitcher.VIEW_EVENT);
                    break;

                default:
                    menuController.checkItemByTag(FragmentSwitcher.VIEW_RECOMMEND);
                    showView(FragmentSwitcher.VIEW_RECOMMEND);
                    break;
            }

            // Every list fragment already added, whether visible or hidden, re-reads the lists
            // that buildCampaignLists has just filled.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    if (fragment instanceof BaseOfferwallFragment) {
                        ((BaseOfferwallFragment) fragment).refresh();
                    }
                }
            }

            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Merges the three responses into the recommend sponsorship list and the four category lists.
     * Items are keyed by sponsorship item id or campaign group id, so a later entry with the same
     * key replaces an earlier one. Attended and done history then remove the keys the user cannot
     * join again, the survivors are split by ad type, and each list is sorted. The method only
     * appends, so callers must clear the lists first, as reloadAll does.
     */
    private void buildCampaignLists() {
        // Lists from the history replace the current ones only when present; otherwise the lists
        // reloadAll emptied are used.
        if (userHistory != null) {
            if (userHistory.getAttendOfferwallList() != null) {
                attendedCampaigns = userHistory.getAttendOfferwallList();
            }
            if (userHistory.getDoneOfferwallList() != null) {
                doneCampaigns = userHistory.getDoneOfferwallList();
            }
        }

        /** 1. Build collections (sponsorship itemId & campaign groupId) */
        Map<Integer, SponsorshipItem> tempSponsorshipMapForRecommend = new HashMap<>();
        // There are two copies of the sponsorship map. The recommend map drives the big-banner
        // list and the Etc map feeds the CPA and CPS lists, and each follows its own removal rules
        // below.
        Map<Integer, SponsorshipItem> tempSponsorshipMapForEtc = new HashMap<>();
        Map<Integer, OfferwallItem> tempOfferwallMap = new HashMap<>();
        if (sponsorship != null && sponsorship.getItems() != null) {
            for (SponsorshipItem item : sponsorship.getItems()) {
                tempSponsorshipMapForRecommend.put(item.getItemId(), item);
                tempSponsorshipMapForEtc.put(item.getItemId(), item);
            }
        }
        Logger.log("tempSponsorshipMapForRecommend : " + tempSponsorshipMapForRecommend.size());
        Logger.log("tempSponsorshipMapForEtc : " + tempSponsorshipMapForEtc.size());
        if (offerwallInfo != null && offerwallInfo.getCampaignList() != null) {
            for (OfferwallItem item : offerwallInfo.getCampaignList()) {
                tempOfferwallMap.put(item.getGroupId(), item);
            }
        }
        Logger.log("tempOfferwallMap : " + tempOfferwallMap.size());

        /** 2. user's attended campaigns */
        for (CampaignDone item : attendedCampaigns) {
            // An attended sponsorship that is still offered gets validStatus 0 but stays in the
            // recommend map, and leaves the Etc map only if it cannot be attended again. An
            // attended campaign that is still offered is marked the same way and dropped unless it
            // is rejoinable.
            if (item.getSponsorshipItem() != null) {
                if (tempSponsorshipMapForRecommend.containsKey(item.getSponsorshipItem().getItemId())) {
                    item.setValidStatus(0);
                }
                SponsorshipItem tempItem = tempSponsorshipMapForEtc.get(item.getSponsorshipItem().getItemId());
                if (tempItem != null) {
                    if (!tempItem.isReAttendAvailable()) {
                        tempSponsorshipMapForEtc.remove(item.getSponsorshipItem().getItemId());
                    }
                }
            } else {
                OfferwallItem tempItem = tempOfferwallMap.get(item.getGroupId());
                if (tempItem != null) {
                    item.setValidStatus(0);
                    if (!tempItem.isRejoinable()) {
                        tempOfferwallMap.remove(item.getGroupId());
                    }
                }
            }
        }
        Logger.log("참여중인 리스트 제거후 tempSponsorshipMapForRecommend : " + tempSponsorshipMapForRecommend.size());
        Logger.log("참여중인 리스트 제거후 tempSponsorshipMapForEtc : " + tempSponsorshipMapForEtc.size());
        Logger.log("참여중인 리스트 제거후 tempOfferwallMap : " + tempOfferwallMap.size());

        /** 3. user's done campaigns */
        Map<Integer, SponsorshipItem> tempDoneSponsorshipMap = new HashMap<>();
        // The first pass collects the ids of done sponsorships that allow re-attending. A done
        // item with a sponsorship ad type must carry a sponsorship item here, since it is
        // dereferenced without a null check.
        for (CampaignDone item : doneCampaigns) {
            if (AdType.isSponsorship(item.getAdType())) {
                if (item.getSponsorshipItem().isReAttendAvailable()) {
                    tempDoneSponsorshipMap.put(item.getSponsorshipItem().getItemId(), item.getSponsorshipItem());
                }
            }
        }
        // In the second pass, a done sponsorship whose id was not collected leaves the recommend
        // map, and also the Etc map unless the live item allows re-attending. For example, id 7,
        // done and not re-attendable, is removed from both maps, while id 8, done and
        // re-attendable, stays. Done campaigns are dropped unless they are rejoinable.
        for (CampaignDone item : doneCampaigns) {
            if (AdType.isSponsorship(item.getAdType())) {
                if (!tempDoneSponsorshipMap.containsKey(item.getSponsorshipItem().getItemId())) {
                    tempSponsorshipMapForRecommend.remove(item.getSponsorshipItem().getItemId());
                    SponsorshipItem tempItem = tempSponsorshipMapForEtc.get(item.getSponsorshipItem().getItemId());
                    if (tempItem != null) {
                        if (!tempItem.isReAttendAvailable()) {
                            tempSponsorshipMapForEtc.remove(item.getSponsorshipItem().getItemId());
                        }
                    }
                }
            } else {
                OfferwallItem tempItem = tempOfferwallMap.get(item.getGroupId());
                if (tempItem != null) {
                    if (!tempItem.isRejoinable()) {
                        tempOfferwallMap.remove(item.getGroupId());
                    }
                }
            }
        }
        Logger.log("참여완료 리스트 제거후 tempSponsorshipMapForRecommend : " + tempSponsorshipMapForRecommend.size());
        Logger.log("참여완료 리스트 제거후 tempSponsorshipMapForEtc : " + tempSponsorshipMapForEtc.size());
        Logger.log("참여완료 리스트 제거후 tempOfferwallMap : " + tempOfferwallMap.size());

        /** 4. Build final campaign lists */
        if (sponsorship != null && sponsorship.getItems() != null) {
            // Iterating the response rather than the map keeps the server's order for the
            // recommend list, filtered down to the surviving keys.
            for (SponsorshipItem item : sponsorship.getItems()) {
                if (tempSponsorshipMapForRecommend.containsKey(item.getItemId())) {
                    sponsorshipItems.add(item);
                }
            }
        }
        List<SponsorshipItem> tempListForSponsorshipMore = new ArrayList<>(tempSponsorshipMapForEtc.values());
        // Campaigns enter the category lists only for a monetized unit, while sponsorships from
        // the Etc map are added below either way.
        if (unitInfo.isMonetized()) {
            for (OfferwallItem item : tempOfferwallMap.values()) {
                if (AdType.isOfferwallCPI(item.getAdType())) {
                    if (AdType.isOfferwallCPI(item.getAdType())) {
                        // Install campaigns whose package is already on the device are skipped.
                        if (PackageUtils.isInstalled(this, item.getPackageName())) {
                            Logger.log("skip installed app : " + item.getPackageName());
                            continue;
                        }
                    }
                    cpiItems.add(item);
                } else if (AdType.isOfferwallCPE(item.getAdType())) {
                    cpeItems.add(item);
                } else if (AdType.isOfferwallCPA(item.getAdType()) || AdType.isOfferwallCPCA(item.getAdType())) {
                    cpaItems.add(item);
                } else if (AdType.isOfferwallCPS(item.getAdType())) {
                    cpsItems.add(item);
                }
            }
        }
        // Only sponsorship CPA, CPCA and CPS types are wrapped as OfferwallItem and added here;
        // any other sponsorship type appears only in the recommend list.
        for (SponsorshipItem item : tempListForSponsorshipMore) {
            if (AdType.isSponsorshipCPA(item.getAdType()) || AdType.isSponsorshipCPCA(item.getAdType())) {
                cpaItems.add(new OfferwallItem(item));
            } else if (AdType.isSponsorshipCPS(item.getAdType())) {
                cpsItems.add(new OfferwallItem(item));
            }
        }
        Logger.log("최종결과물 listOfferwallCPI : " + cpiItems.size());
        Logger.log("최종결과물 listOfferwallCPE : " + cpeItems.size());
        Logger.log("최종결과물 listOfferwallCPA : " + cpaItems.size());
        Logger.log("최종결과물 listOfferwallCPS : " + cpsItems.size());

        // HashMap iteration order is arbitrary, so this sort is what fixes the display order, by
        // reward.
        Collections.sort(cpiItems, offerwallRewardComparator);
        Collections.sort(cpeItems, offerwallRewardComparator);
        Collections.sort(cpaItems, offerwallRewardComparator);
        Collections.sort(cpsItems, offerwallRewardComparator);
        Collections.sort(attendedCampaigns, attendTimeComparator);
        Collections.sort(doneCampaigns, doneTimeComparator);
    }

    /**
     * Reloads the history once if any refresh was requested, and clears the count in both cases.
     */
    private void flushPendingRefresh() {
        if (pendingRefreshCount > 0) {
            loadUserHistory();
        }
        pendingRefreshCount = 0;
    }

    /**
     * Fetches only the history again, replaces the attended and done lists, and re-marks the
     * attended items that are still offered, using the sponsorship and campaign responses already
     * held. The category lists are not rebuilt; only the ongoing and completed fragments are
     * refreshed. The overlay is hidden after any response, and after a failure while the screen is
     * alive.
     */
    private void loadUserHistory() {
        setLoadingVisible(true);
        Executor<UserHistory> getHistory = SessionManager.getApiService().getUserHistory(AdiscopeCore.getInstance().getEncodedFullUserId(unitId));
        SessionManager.getInstance().executeWithSession(getHistory, new Callback<UserHistory>() {
            @Override
            public void onResponse(Executor<UserHistory> executor, Response<UserHistory> response) {
                if (!isAlive) return;
                if (response.isSuccessful()) {
                    userHistory = response.body();
                    if (userHistory != null) {
                        if (userHistory.getAttendOfferwallList() != null) {
                            attendedCampaigns = userHistory.getAttendOfferwallList();
                        }
                        if (userHistory.getDoneOfferwallList() != null) {
                            doneCampaigns = userHistory.getDoneOfferwallList();
                        }
                    }
                    Map<Integer, SponsorshipItem> tempSponsorshipMapForRecommend = new HashMap<>();
                    Map<Integer, OfferwallItem> tempOfferwallMap = new HashMap<>();
                    if (sponsorship != null && sponsorship.getItems() != null) {
                        for (SponsorshipItem item : sponsorship.getItems()) {
                            tempSponsorshipMapForRecommend.put(item.getItemId(), item);
                        }
                    }
                    if (offerwallInfo != null && offerwallInfo.getCampaignList() != null) {
                        for (OfferwallItem item : offerwallInfo.getCampaignList()) {
                            tempOfferwallMap.put(item.getGroupId(), item);
                        }
                    }
                    for (CampaignDone item : attendedCampaigns) {
                        if (item.getSponsorshipItem() != null) {
                            if (tempSponsorshipMapForRecommend.containsKey(item.getSponsorshipItem().getItemId())) {
                                item.setValidStatus(0);
                            }
                        } else {
                            OfferwallItem tempItem = tempOfferwallMap.get(item.getGroupId());
                            if (tempItem != null) {
                                if (!tempItem.isRejoinable()) {
                                    tempOfferwallMap.remove(item.getGroupId());
                                }
                                item.setValidStatus(0);
                            }
                        }
                    }
                    Collections.sort(attendedCampaigns, attendTimeComparator);
                    Collections.sort(doneCampaigns, doneTimeComparator);
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if (fragments != null && fragments.size() > 0) {
                        for (int i = 0; i < fragments.size(); i++) {
                            Fragment fragment = fragments.get(i);
                            // Every fragment in the manager is expected to have a tag, as
                            // showOrCreate adds each one with its view tag; the cast holds for the
                            // two history tags.
                            if (fragment.getTag().equals(FragmentSwitcher.VIEW_ONGOING)
                                    || fragment.getTag().equals(FragmentSwitcher.VIEW_COMPLETE)) {
                                ((BaseOfferwallFragment) fragment).refresh();
                            }
                        }
                    }
                }
                setLoadingVisible(false);
            }

            @Override
            public void onFailure(Executor<UserHistory> executor, Throwable error) {
                if (!isAlive) return;
                setLoadingVisible(false);
            }
        });
    }

    /**
     * loadingView is only set by initViews, so this must not run before it.
     */
    private void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The counter is reset to 3 before the three requests go out, so every callback's decrement
     * counts from the start. The lists are cleared because buildCampaignLists appends to them.
     */
    private void reloadAll() {
        pendingLoads = 3;
        sponsorshipItems.clear();
        cpiItems.clear();
        cpeItems.clear();
        cpaItems.clear();
        cpsItems.clear();
        attendedCampaigns.clear();
        doneCampaigns.clear();
        requestSponsorship(excludeSponsorshipTypes);
        requestOfferwall(adTypes);
        loadHistoryWithTitles();
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * The third of the three requests. It fetches the history, keeps only offerwall and
     * sponsorship entries, and copies each entry's ad type onto its sponsorship item so that later
     * AdType checks on that item see the history's type. Unlike loadUserHistory, it ends in
     * onLoadFinished instead of refreshing fragments.
     */
    private void loadHistoryWithTitles() {
        Executor<UserHistory> getHistory = SessionManager.getApiService().getUserHistory(AdiscopeCore.getInstance().getEncodedFullUserId(unitId));
        SessionManager.getInstance().executeWithSession(getHistory, new Callback<UserHistory>() {
            @Override
            public void onResponse(Executor<UserHistory> executor, Response<UserHistory> response) {
                if (!isAlive) return;
                if (response.isSuccessful()) {
                    userHistory = response.body();
                    if (userHistory != null) {
                        if (userHistory.getAttendOfferwallList() != null) {
                            List<CampaignDone> filtered = new ArrayList<>();
                            for (CampaignDone item : userHistory.getAttendOfferwallList()) {
                                // In debug mode the title gains the same fields as in
                                // requestOfferwall, with -1 when there is no sponsorship item.
                                if (ClientConfig.isDebugMode()) {
                                    int sponsorshipItemId = -1;
                                    if (item.getSponsorshipItem() != null) {
                                        sponsorshipItemId = item.getSponsorshipItem().getItemId();
                                    }
                                    item.setTitle(item.getTitle()
                                            + "{" + item.getAdType()
                                            + ", " + item.getGroupId()
                                            + ", " + item.getCampaignKey()
                                            + ", " + sponsorshipItemId
                                            + ", " + item.getNetwork()
                                            + ", " + item.isRejoinable()
                                            + "}");
                                }
                                if (item.getAdType() != null) {
                                    if (AdType.isOfferwall(item.getAdType()) || AdType.isSponsorship(item.getAdType())) {
                                        if (item.getSponsorshipItem() != null) {
                                            if (item.getAdType() != null) {
                                                item.getSponsorshipItem().setAdType(item.getAdType());
                                            }
                                        }
                                        filtered.add(item);
                                    }
                                }
                            }
                            userHistory.setAttendOfferwallList(filtered);
                        }
                        if (userHistory.getDoneOfferwallList() != null) {
                            List<CampaignDone> filtered = new ArrayList<>();
                            for (CampaignDone item : userHistory.getDoneOfferwallList()) {
                                if (ClientConfig.isDebugMode()) {
                                    int sponsorshipItemId = -1;
                                    if (item.getSponsorshipItem() != null) {
                                        sponsorshipItemId = item.getSponsorshipItem().getItemId();
                                    }
                                    item.setTitle(item.getTitle()
                                            + "{" + item.getAdType()
                                            + ", " + item.getGroupId()
                                            + ", " + item.getCampaignKey()
                                            + ", " + sponsorshipItemId
                                            + ", " + item.getNetwork()
                                            + ", " + item.isRejoinable()
                                            + "}");
                                }
                                if (item.getAdType() != null) {
                                    if (AdType.isOfferwall(item.getAdType()) || AdType.isSponsorship(item.getAdType())) {
                                        if (item.getSponsorshipItem() != null) {
                                            if (item.getAdType() != null) {
                                                item.getSponsorshipItem().setAdType(item.getAdType());
                                            }
                                        }
                                        filtered.add(item);
                                    }
                                }
                            }
                            userHistory.setDoneOfferwallList(filtered);
                        }
                    }
                }
                onLoadFinished();
            }

            @Override
            public void onFailure(Executor<UserHistory> executor, Throwable error) {
                if (!isAlive) return;
                onLoadFinished();
            }
        });
    }

    /**
     * Looks up a sponsorship by item id. It first searches the recommend list, skipping hidden big
     * banners and, when CPS is among the ad types, SP_CPS items. It then searches the sponsorship
     * items wrapped inside the CPS, CPA, CPE and CPI lists, each only when its type is not among
     * the ad types. It returns null when nothing matches.
     */
    public SponsorshipItem findSponsorshipItem(int itemId) {
        boolean hasCpsTab = getAdTypes().contains("CPS");
        List<SponsorshipItem> sponsorshipList = getSponsorshipItems();
        for (SponsorshipItem item : sponsorshipList) {
            if (item.isHideBigBanner()) continue;
            if (item.getAdType().equals("SP_CPS") && hasCpsTab) continue;
            if (item.getItemId() == itemId) {
                return item;
            }
        }

        if (!getAdTypes().contains("CPS")) {
            // Each list is copied before the loop, so the search walks a snapshot of the current
            // contents.
            List<OfferwallItem> bannerItems = new ArrayList<>(getCpsItems());
            for (OfferwallItem item : bannerItems) {
                if (item.getSponsorshipItem() != null) {
                    if (item.getSponsorshipItem().getItemId() == itemId) {
                        return item.getSponsorshipItem();
                    }
                }
            }
        }

        if (!getAdTypes().contains("CPA")) {
            List<OfferwallItem> bannerItems = new ArrayList<>(getCpaItems());
            for (OfferwallItem item : bannerItems) {
                if (item.getSponsorshipItem() != null) {
                    if (item.getSponsorshipItem().getItemId() == itemId) {
                        return item.getSponsorshipItem();
                    }
                }
            }
        }

        if (!getAdTypes().contains("CPE")) {
            List<OfferwallItem> bannerItems = new ArrayList<>(getCpeItems());
            for (OfferwallItem item : bannerItems) {
                if (item.getSponsorshipItem() != null) {
                    if (item.getSponsorshipItem().getItemId() == itemId) {
                        return item.getSponsorshipItem();
                    }
                }
            }
        }

        if (!getAdTypes().contains("CPI")) {
            List<OfferwallItem> bannerItems = new ArrayList<>(getCpiItems());
            for (OfferwallItem item : bannerItems) {
                if (item.getSponsorshipItem() != null) {
                    if (item.getSponsorshipItem().getItemId() == itemId) {
                        return item.getSponsorshipItem();
                    }
                }
            }
        }
        return null;
    }

    /**
     * tab name 이 아닌 프래그먼트 tag 명을 기반으로 메뉴 선택하는 함수
     */
    public void selectHistoryView(String viewTag) {
        switch (viewTag) {
            case FragmentSwitcher.VIEW_ONGOING:
                applyHistoryTabStyle();
                menuController.selectMenu(FragmentSwitcher.VIEW_ONGOING);
                break;
            case FragmentSwitcher.VIEW_COMPLETE:
                applyHistoryTabStyle();
                menuController.selectMenu(FragmentSwitcher.VIEW_COMPLETE);
                break;
        }
    }

    /**
     * True only when configs exist and none is named RECOMMEND or CPA; null configs give false.
     * For example, names [CPI, CPS] give true and [CPA] gives false. The argument must be an
     * AdvancedOfferwallActivity whose unit info is set.
     */
    public boolean lacksRecommendAndCpa(Activity a) {
        AdvancedOfferwallActivity act = ((AdvancedOfferwallActivity) a);
        List<OfferwallDefaultConfig> configs = act.getUnitInfo().getOfferwallDefaultConfig();
        boolean isCpaLackCase = false;
        int foundCount = 0;
        if (configs != null) {
            for (OfferwallDefaultConfig config : configs) {
                if (config.getName().equals("RECOMMEND")) {
                    foundCount++;
                }
                if (config.getName().equals("CPA")) {
                    foundCount++;
                }
            }
            if (foundCount == 0) {
                isCpaLackCase = true;
            }
        }
        return isCpaLackCase;
    }

    /**
     * The same check with CPS in place of CPA. showOrCreate treats a link as invalid only when
     * both checks return true.
     */
    public boolean lacksRecommendAndCps(Activity a) {
        AdvancedOfferwallActivity act = ((AdvancedOfferwallActivity) a);
        List<OfferwallDefaultConfig> configs = act.getUnitInfo().getOfferwallDefaultConfig();
        boolean isCpsLackCase = false;
        int foundCount = 0;
        if (configs != null) {
            for (OfferwallDefaultConfig config : configs) {
                if (config.getName().equals("RECOMMEND")) {
                    foundCount++;
                }
                if (config.getName().equals("CPS")) {
                    foundCount++;
                }
            }
            if (foundCount == 0) {
                isCpsLackCase = true;
            }
        }
        return isCpsLackCase;
    }

    /**
     * Removes or replaces the campaigns marked through the static setters and notifies the list fragments.
     */
    public void applyRemovals() {
        // Nothing happens unless a removal is marked or a complete replacement pair is set.
        if (removedItem == null && removedSponsorship == null && (replacementItem == null || replacedItem == null)) {
            return;
        }

        // In each category list, the first item with a matching group id is removed or replaced at
        // its index, with removal checked before replacement. The break right after each change
        // stops the loop before the iterator advances again, which would otherwise throw
        // ConcurrentModificationException.
        for (final OfferwallItem item : cpiItems) {
            if (removedItem != null && item.getGroupId() == removedItem.getGroupId()) {
                cpiItems.remove(item);
                break;
            }
            if (replacedItem != null && item.getGroupId() == replacedItem.getGroupId()) {
                int index = cpiItems.indexOf(item);
                cpiItems.remove(index);
                cpiItems.add(index, replacementItem);
                break;
            }
        }
        for (final OfferwallItem item : cpeItems) {
            if (removedItem != null && item.getGroupId() == removedItem.getGroupId()) {
                cpeItems.remove(item);
                break;
            }
            if (replacedItem != null && item.getGroupId() == replacedItem.getGroupId()) {
                int index = cpeItems.indexOf(item);
                cpeItems.remove(index);
                cpeItems.add(index, replacementItem);
                break;
            }
        }
        for (final OfferwallItem item : cpaItems) {
            if (removedItem != null && item.getGroupId() == removedItem.getGroupId()) {
                cpaItems.remove(item);
                break;
            }
            if (replacedItem != null && item.getGroupId() == replacedItem.getGroupId()) {
                int index = cpaItems.indexOf(item);
                cpaItems.remove(index);
                cpaItems.add(index, replacementItem);
                break;
            }
        }
        for (final OfferwallItem item : cpsItems) {
            if (removedItem != null && item.getGroupId() == removedItem.getGroupId()) {
                cpsItems.remove(item);
                break;
            }
            if (replacedItem != null && item.getGroupId() == replacedItem.getGroupId()) {
                int index = cpsItems.indexOf(item);
                cpsItems.remove(index);
                cpsItems.add(index, replacementItem);
                break;
            }
        }

        // The raw campaign list is trimmed too, so the item no longer feeds the next rebuild.
        if (removedCampaign != null && offerwallInfo != null) {
            for (final OfferwallItem item : offerwallInfo.getCampaignList()) {
                if (item.getGroupId() == removedCampaign.getGroupId()) {
                    offerwallInfo.getCampaignList().remove(item);
                    break;
                }
            }
        }

        // Wrapped sponsorships are matched by sponsorship item id rather than by group id.
        for (final OfferwallItem item : cpiItems) {
            if (removedSponsorship == null) break;
            if (AdType.isSponsorship(item.getAdType())) {
                if (item.getSponsorshipItem().getItemId() == removedSponsorship.getItemId()) {
                    cpiItems.remove(item);
                    break;
                }
            }
        }
        for (final OfferwallItem item : cpeItems) {
            if (removedSponsorship == null) break;
            if (AdType.isSponsorship(item.getAdType())) {
                if (item.getSponsorshipItem().getItemId() == removedSponsorship.getItemId()) {
                    cpeItems.remove(item);
                    break;
                }
            }
        }
        for (final OfferwallItem item : cpaItems) {
            if (removedSponsorship == null) break;
            if (AdType.isSponsorship(item.getAdType())) {
                if (item.getSponsorshipItem().getItemId() == removedSponsorship.getItemId()) {
                    cpaItems.remove(item);
                    break;
                }
            }
        }
        for (final OfferwallItem item : cpsItems) {
            if (removedSponsorship == null) break;
            if (AdType.isSponsorship(item.getAdType())) {
                if (item.getSponsorshipItem().getItemId() == removedSponsorship.getItemId()) {
                    cpsItems.remove(item);
                    break;
                }
            }
        }

        // Removing from the raw sponsorship list needs both marks, which only
        // setRemovedSponsorshipWithFlag with true sets. This dereferences sponsorship, so the
        // sponsorship response must have arrived.
        if (removedSponsorship != null && removedSponsorshipAlt != null) {
            for (final SponsorshipItem item : sponsorship.getItems()) {
                if (item.getItemId() == removedSponsorshipAlt.getItemId()) {
                    sponsorship.getItems().remove(item);
                    break;
                }
            }
        }
        // A removed sponsorship replaces removedItem with a wrapper, so the fragment notices below
        // carry it as an OfferwallItem.
        if (removedSponsorship != null) {
            removedItem = new OfferwallItem(removedSponsorship);
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                // Only the recommend, install, event and CPA fragments are notified; the history
                // fragments are not.
                if (fragment.getTag().equals(FragmentSwitcher.VIEW_RECOMMEND)
                        || fragment.getTag().equals(FragmentSwitcher.VIEW_CPI)
                        || fragment.getTag().equals(FragmentSwitcher.VIEW_EVENT)
                        || fragment.getTag().equals(FragmentSwitcher.VIEW_CPA)) {

                    // The recommend fragment hears of a sponsorship removal only when the raw item
                    // was removed too. For a campaign, this fragment and the others hear of it
                    // only when it cannot be rejoined.
                    if (fragment.getTag().equals(FragmentSwitcher.VIEW_RECOMMEND)) {
                        if (removedItem != null && removedItem.getSponsorshipItem() != null) {
                            if (removedSponsorship != null && removedSponsorshipAlt != null) {
                                ((BaseOfferwallFragment) fragment).onItemChanged(removedItem);
                            }
                        } else {
                            if (removedItem != null && !removedItem.isRejoinable()) {
                                ((BaseOfferwallFragment) fragment).onItemChanged(removedItem);
                            }
                        }
                    } else {
                        if (removedItem != null && !removedItem.isRejoinable()) {
                            ((BaseOfferwallFragment) fragment).onItemChanged(removedItem);
                        }
                    }
                    // A rejoinable replacement triggers a full refresh; otherwise the fragment
                    // receives only the single changed item.
                    if (replacementItem != null && replacedItem != null) {
                        if (replacementItem.isRejoinable()) {
                            ((BaseOfferwallFragment) fragment).refresh();
                        } else {
                            ((BaseOfferwallFragment) fragment).onItemChanged(replacementItem);
                        }
                    }
                }
            }
        }

        // cleaner
        replacedItem = null;
        // All marks are cleared together, so the next onResume reacts only to marks set after this
        // point.
        replacementItem = null;
        removedItem = null;
        removedSponsorship = null;
        removedCampaign = null;
        removedSponsorshipAlt = null;
    }

    /**
     * Sums the rewards of the four category lists and leaves out the recommend sponsorship list.
     * For example, CPI rewards 100 and 50 plus a CPA reward of 30 give 180.
     */
    public long getTotalReward() {
        long reward = 0;
        for (OfferwallItem item : cpeItems) {
            reward += item.getRewardAmount();
        }
        for (OfferwallItem item : cpiItems) {
            reward += item.getRewardAmount();
        }
        for (OfferwallItem item : cpaItems) {
            reward += item.getRewardAmount();
        }
        for (OfferwallItem item : cpsItems) {
            reward += item.getRewardAmount();
        }
        return reward;
    }

    /**
     * The getters return the live lists, so callers see the later changes from applyRemovals and
     * reloadAll, and any change a caller makes affects this activity.
     */
    public List<SponsorshipItem> getSponsorshipItems() {
        return sponsorshipItems;
    }

    public List<OfferwallItem> getCpiItems() {
        return cpiItems;
    }

    public List<OfferwallItem> getCpeItems() {
        return cpeItems;
    }

    public List<OfferwallItem> getCpaItems() {
        return cpaItems;
    }

    public List<OfferwallItem> getCpsItems() {
        return cpsItems;
    }

    public List<CampaignDone> getAttendedCampaigns() {
        return attendedCampaigns;
    }

    public List<CampaignDone> getDoneCampaigns() {
        return doneCampaigns;
    }

    public OfferwallUnitInfo getUnitInfo() {
        return unitInfo;
    }

    /**
     * Because the flag is static, it holds until the next onResume of whichever instance runs
     * first.
     */
    public static void setReturnToHistory() {
        returnToHistory = true;
    }

    public ArrayList<String> getAdTypes() {
        return adTypes;
    }

    public ArrayList<String> getExcludeSponsorshipTypes() {
        return excludeSponsorshipTypes;
    }

    /**
     * Routes clicks by view tag. Sub-menu tags update the checked item and show that view, the
     * close tag finishes the screen, and the tab tags switch rows; picking the history tab also
     * flushes pending refreshes. Views without a tag are ignored.
     */
    @Override
    public void onClick(View view) {
        // The cast requires every view that uses this listener to have a String tag or none.
        String tag = (String) view.getTag();
        if (TextUtils.isEmpty(tag)) return;
        switch (tag) {
            case FragmentSwitcher.VIEW_RECOMMEND:
            case FragmentSwitcher.VIEW_CPI:
            case FragmentSwitcher.VIEW_CPA:
            case FragmentSwitcher.VIEW_EVENT:
            case FragmentSwitcher.VIEW_ONGOING:
            case FragmentSwitcher.VIEW_COMPLETE:
            case FragmentSwitcher.VIEW_HELP:
                menuController.updateCheckedItem(view);
                showView(tag);
                break;

            case "TAG_CLOSE":
                finish();
                break;

            case "TAG_TAB_OFFERWALL":
                selectTab(tag);
                break;

            case "TAG_TAB_HISTORY":
                selectTab(tag);
                flushPendingRefresh();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved.
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is intentionally not restored.
    }

    /**
     * The running screen finishes and a new one starts with the new intent, so the link or extras
     * are parsed from scratch in a fresh onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an activity registered in AdiscopeCore, the screen closes at once.
        if (!AdiscopeCore.getInstance().hasActivity()) {
            finish();
            return;
        }
        // isAlive and the helpers are set up before any request is sent. Creating the ClickTracker
        // also reports counts left over from an earlier session.
        isAlive = true;
        fragmentSwitcher = new FragmentSwitcher(this);
        menuController = new MenuController(this);
        clickTracker = new ClickTracker(this);
        Uri deepLinkUri = getIntent().getData();
        // In the deep link path the unit settings come from the server and the views are built in
        // requestUnitInfo's callback, so this branch returns without calling initViews.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && deepLinkUri != null) {
            parseDeepLink(deepLinkUri);
            requestUnitInfo();
            try {
                // Separately, the last path segment must be a number; otherwise the link goes to
                // handleInvalidLink, while the unit request already sent carries on.
                String linkpath = deepLinkUri.getPath();
                String[] deeplinks = linkpath.replaceFirst("/", "").split("/");
                String lastParam = deeplinks[deeplinks.length - 1];
                Integer.parseInt(lastParam);
            } catch (Exception e) {
                OfferwallLauncher.handleInvalidLink(this);
            }
            return;
        } else {
            // In the extras path, the unit info and unit id arrive ready-made. The type list extra
            // must be present, because it is iterated without a null check.
            if (getIntent() != null && getIntent().getExtras() != null) {
                unitInfo = (OfferwallUnitInfo) getIntent().getSerializableExtra("BUNDLE_OFFERWALL_UNIT_INFO");
                unitId = getIntent().getStringExtra("BUNDLE_UNIT_ID");
                ArrayList<String> adTypeList = (ArrayList<String>) getIntent().getSerializableExtra("BUNDLE_EXCLUDE_AD_TYPE_LIST");
                for (String adType : adTypeList) {
                    excludeSponsorshipTypes.add("SP_" + adType);
                    adTypes.add(adType);
                }
            }
        }
        // Reached on the extras path, or when the intent carries neither a view link nor extras;
        // an empty unit id ends the screen.
        if (TextUtils.isEmpty(unitId)) {
            finish();
            return;
        }
        initViews();
        reloadAll();
        applyStatusBarColor(this);
    }

    /**
     * Applies any removal marks, then handles the return-to-history request and any pending
     * history refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();

        applyRemovals();

        // Switches to the history row with the ongoing view checked and shown.
        if (returnToHistory) {
            returnToHistory = false;
            applyHistoryTabStyle();
            menuController.showHistoryMenu();
            menuController.selectMenu(FragmentSwitcher.VIEW_ONGOING);
        }

        // Pending refreshes are flushed here only while a history view is current; otherwise they
        // wait until the history tab is picked. currentTag starts as VIEW_NONE rather than null,
        // so the switch on it cannot throw.
        if (fragmentSwitcher != null && pendingRefreshCount > 0) {
            String currentTag = fragmentSwitcher.getCurrentTag();
            switch (currentTag) {
                case FragmentSwitcher.VIEW_ONGOING:
                case FragmentSwitcher.VIEW_COMPLETE:
                case FragmentSwitcher.VIEW_HELP:
                    flushPendingRefresh();
                    break;
            }
        }
    }

    /**
     * Once isAlive is false, the list and history callbacks return early; the stored click counts
     * are reported at this point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAlive = false;
        if (clickTracker != null) {
            clickTracker.reportClicks();
        }
    }

    /**
     * Owns the two sub-menu rows, offerwall and history, and which item is checked in each.
     * currentMenu tracks the row that is visible, and only one row is visible at a time.
     */
    private static class MenuController {
        private final AdvancedOfferwallActivity activity;
        private ViewGroup currentMenu;
        private ViewGroup offerwallMenu;
        private ViewGroup historyMenu;

        public MenuController(AdvancedOfferwallActivity activity) {
            this.activity = activity;
        }

        /**
         * Checks the clicked item and unchecks its siblings; every child of its parent must be a
         * GnbItemView.
         */
        private void updateCheckedItem(View view) {
            if (view instanceof GnbItemView) {
                ViewGroup parent = (ViewGroup) view.getParent();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    GnbItemView child = (GnbItemView) parent.getChildAt(i);
                    child.setCheck(child == view);
                }
            }
        }

        /**
         * Each item is tagged with its view tag and uses the activity as its click listener, so a
         * tap reaches onClick with that tag.
         */
        private void addSubMenuItem(ViewGroup container, String title, String tag, boolean checked) {
            // With a weight of 1 each, the items share the row width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            GnbItemView gnbItem = new GnbItemView(activity);
            gnbItem.setTitle(title);
            gnbItem.setTag(tag);
            gnbItem.setLayoutParams(params);
            gnbItem.setCheck(checked);
            gnbItem.setOnClickListener(activity);
            container.addView(gnbItem);
        }

        /**
         * Changes only the check marks in the offerwall row; it does not show the view.
         */
        private void checkItemByTag(String viewTag) {
            for (int i = 0; i < offerwallMenu.getChildCount(); i++) {
                GnbItemView menuItem = (GnbItemView) offerwallMenu.getChildAt(i);
                menuItem.setCheck(viewTag.equals(menuItem.getTag()));
            }
        }

        /**
         * 오퍼월 GNB 탭 진입
         */
        public void showOfferwallMenu() {
            if (currentMenu != offerwallMenu) {
                offerwallMenu.setVisibility(View.VISIBLE);
                historyMenu.setVisibility(View.GONE);
                for (int i = 0; i < offerwallMenu.getChildCount(); i++) {
                    View child = offerwallMenu.getChildAt(i);
                    if (((GnbItemView) child).getCheck()) {
                        activity.showView((String) child.getTag());
                    }
                }
                currentMenu = offerwallMenu;
            }
        }

        /**
         * Makes viewTag the checked item of its row, switching rows if needed, and shows that
         * view. Offerwall tags go to the offerwall row, history tags to the history row, and other
         * tags are ignored.
         */
        public void selectMenu(String viewTag) {
            switch (viewTag) {
                case FragmentSwitcher.VIEW_RECOMMEND:
                case FragmentSwitcher.VIEW_CPI:
                case FragmentSwitcher.VIEW_CPA:
                case FragmentSwitcher.VIEW_EVENT:
                    if (currentMenu != offerwallMenu) {
                        offerwallMenu.setVisibility(View.VISIBLE);
                        historyMenu.setVisibility(View.GONE);
                        currentMenu = offerwallMenu;
                    }
                    for (int i = 0; i < offerwallMenu.getChildCount(); i++) {
                        GnbItemView child = (GnbItemView) offerwallMenu.getChildAt(i);
                        if (viewTag.equals(child.getTag())) {
                            child.setCheck(true);
                            activity.showView(viewTag);
                        } else {
                            child.setCheck(false);
                        }
                    }
                    break;

                case FragmentSwitcher.VIEW_ONGOING:
                case FragmentSwitcher.VIEW_COMPLETE:
                case FragmentSwitcher.VIEW_HELP:
                    if (currentMenu != historyMenu) {
                        historyMenu.setVisibility(View.VISIBLE);
                        offerwallMenu.setVisibility(View.GONE);
                        currentMenu = historyMenu;
                    }
                    for (int i = 0; i < historyMenu.getChildCount(); i++) {
                        GnbItemView child = (GnbItemView) historyMenu.getChildAt(i);
                        if (viewTag.equals(child.getTag())) {
                            child.setCheck(true);
                            activity.showView(viewTag);
                        } else {
                            child.setCheck(false);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Builds one offerwall item per known config name, in config order, each checked when it
         * is the default tab; then it adds three fixed history items with ongoing checked. The
         * history row starts hidden and currentMenu is the offerwall row, so the first
         * showOfferwallMenu does nothing.
         */
        public void setupMenus(List<OfferwallDefaultConfig> configs) {
            offerwallMenu = activity.findViewById(ResId.getId(activity, "layout_offerwall_sub_menu"));
            // A unit without a default config gets no offerwall sub-menu items.
            for (OfferwallDefaultConfig config : configs != null ? configs : Collections.<OfferwallDefaultConfig>emptyList()) {
                String menuTag = null;
                String menuName = config.getName();
                // CPE and CPI both map to the install view, so a unit with both configs gets two
                // items with the same tag. Unknown names add no item.
                switch (menuName) {
                    case "RECOMMEND":
                        menuTag = FragmentSwitcher.VIEW_RECOMMEND;
                        break;
                    case "CPS":
                        menuTag = FragmentSwitcher.VIEW_EVENT;
                        break;
                    case "CPA":
                        menuTag = FragmentSwitcher.VIEW_CPA;
                        break;
                    case "CPE":
                    case "CPI":
                        menuTag = FragmentSwitcher.VIEW_CPI;
                        break;
                    default:
                        break;
                }
                if (menuTag == null) continue;
                String title;
                switch (menuTag) {
                    case FragmentSwitcher.VIEW_RECOMMEND:
                        title = activity.getString(ResId.getStringId(activity, "nps_offerwall_sub_memu_recommend"));
                        addSubMenuItem(offerwallMenu, title, menuTag, config.getDefaultTab());
                        break;
                    case FragmentSwitcher.VIEW_CPI:
                        title = activity.getString(ResId.getStringId(activity, "nps_offerwall_sub_memu_simple"));
                        addSubMenuItem(offerwallMenu, title, menuTag, config.getDefaultTab());
                        break;
                    case FragmentSwitcher.VIEW_EVENT:
                        title = activity.getString(ResId.getStringId(activity, "nps_offerwall_sub_memu_purchase"));
                        addSubMenuItem(offerwallMenu, title, menuTag, config.getDefaultTab());
                        break;
                    case FragmentSwitcher.VIEW_CPA:
                        title = activity.getString(ResId.getStringId(activity, "nps_offerwall_sub_memu_action"));
                        addSubMenuItem(offerwallMenu, title, menuTag, config.getDefaultTab());
                        break;
                    default:
                        break;
                }
            }

            historyMenu = activity.findViewById(ResId.getId(activity, "layout_history_sub_menu"));
            historyMenu.setVisibility(View.GONE);
            String title = activity.getString(ResId.getStringId(activity, "nps_offerwall_sub_memu_ongoing"));
            addSubMenuItem(historyMenu, title, FragmentSwitcher.VIEW_ONGOING, true);
            title = activity.getString(ResId.getStringId(activity, "nps_offerwall_sub_memu_complete"));
            addSubMenuItem(historyMenu, title, FragmentSwitcher.VIEW_COMPLETE, false);
            title = activity.getString(ResId.getStringId(activity, "nps_offerwall_sub_memu_help"));
            addSubMenuItem(historyMenu, title, FragmentSwitcher.VIEW_HELP, false);
            currentMenu = offerwallMenu;
        }

        /**
         * 히스토리 GNB 탭 진입
         */
        public void showHistoryMenu() {
            if (currentMenu != historyMenu) {
                offerwallMenu.setVisibility(View.GONE);
                historyMenu.setVisibility(View.VISIBLE);
                for (int i = 0; i < historyMenu.getChildCount(); i++) {
                    View child = historyMenu.getChildAt(i);
                    if (((GnbItemView) child).getCheck()) {
                        activity.showView((String) child.getTag());
                    }
                }
                currentMenu = historyMenu;
            }
        }
    }

    /**
     * Keeps one fragment per view tag in the "layout_content" container, hiding the current one
     * and showing or adding the target. Fragments are never removed, so a hidden one keeps its
     * state and still receives refresh calls.
     */
    private static class FragmentSwitcher {
        public static final String VIEW_RECOMMEND = "VIEW_RECOMMEND";
        public static final String VIEW_CPI = "VIEW_CPI";
        public static final String VIEW_EVENT = "VIEW_EVENT";
        public static final String VIEW_CPA = "VIEW_CPA";
        public static final String VIEW_ONGOING = "VIEW_ONGOING";
        public static final String VIEW_COMPLETE = "VIEW_COMPLETE";
        public static final String VIEW_HELP = "VIEW_HELP";
        public static final String VIEW_NONE = "";
        private final FragmentActivity activity;
        private String currentTag = VIEW_NONE;

        public FragmentSwitcher(FragmentActivity activity) {
            this.activity = activity;
        }

        /**
         * Unknown tags give null.
         */
        private Fragment createFragment(String tag) {
            switch (tag) {
                case VIEW_RECOMMEND:
                    return RecommendListFragment.newInstance();
                case VIEW_CPI:
                    return FreeChargingFragment.newInstance();
                case VIEW_EVENT:
                    return EventFragment.newInstance();
                case VIEW_CPA:
                    return CpaFragment.newInstance();
                case VIEW_ONGOING:
                    return OngoingFragment.newInstance();
                case VIEW_COMPLETE:
                    return HistoryCompletedFragment.newInstance();
                case VIEW_HELP:
                    return HistoryHelpFragment.newInstance();
            }
            return null;
        }

        public String getCurrentTag() {
            return currentTag;
        }

        /**
         * Returns VIEW_NONE for an empty target or the current one, so callers can skip their side
         * effects. Otherwise it records and returns the target, even if the transaction threw and
         * was only logged.
         */
        public String showOrCreate(String targetTag) {
            if (TextUtils.isEmpty(targetTag)) {
                return VIEW_NONE;
            }
            if (targetTag.equals(currentTag)) {
                return VIEW_NONE;
            }

            try {
                FragmentManager fm = activity.getSupportFragmentManager();

                Fragment needToHide = TextUtils.isEmpty(currentTag) ? null : fm.findFragmentByTag(currentTag);

                Fragment targetFg = fm.findFragmentByTag(targetTag);
                if (targetFg != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    if (needToHide != null) {
                        ft.hide(needToHide);
                    }
                    // commitAllowingStateLoss lets the change through even after the state has
                    // been saved, where commit would throw.
                    ft.show(targetFg).commitAllowingStateLoss();
                } else {
                    // Creating a fragment is where a pending sponsorship target is handed over. It
                    // comes from the "BUNDLE_SPONSORSHIP_ID" extra with direct-detail 0, or from a
                    // deep link's last segment with 2 for https and 1 for other schemes. The
                    // source is then cleared from the intent, so only the first fragment created
                    // receives it.
                    Fragment newFg = createFragment(targetTag);
                    /** Passes the sponsorship id from the intent extra or deep link to the new fragment */
                    if (newFg != null) {
                        int spsrId = activity.getIntent().getIntExtra("BUNDLE_SPONSORSHIP_ID", -1);
                        if (spsrId != -1) {
                            // Both checks returning true means the configs name none of RECOMMEND,
                            // CPA and CPS. The link is then handled as invalid, and the fragment
                            // is still added, without arguments.
                            if (((AdvancedOfferwallActivity) activity).lacksRecommendAndCpa(activity)
                                    && ((AdvancedOfferwallActivity) activity).lacksRecommendAndCps(activity)) {
                                OfferwallLauncher.handleInvalidLink(activity);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("BUNDLE_SPONSORSHIP_ID", activity.getIntent().getIntExtra("BUNDLE_SPONSORSHIP_ID", -1));
                                bundle.putInt("BUNDLE_DIRECT_DETAIL", 0);
                                newFg.setArguments(bundle);
                                activity.getIntent().removeExtra("BUNDLE_SPONSORSHIP_ID");
                            }
                        } else if (activity.getIntent().getData() != null && Intent.ACTION_VIEW.equals(activity.getIntent().getAction())) {
                            if (((AdvancedOfferwallActivity) activity).lacksRecommendAndCpa(activity)
                                    && ((AdvancedOfferwallActivity) activity).lacksRecommendAndCps(activity)) {
                                OfferwallLauncher.handleInvalidLink(activity);
                            } else {
                                Bundle bundle = new Bundle();
                                String assignLinkpath = activity.getIntent().getData().getPath();
                                // Here the path is split with its leading slash: "/a/unit/5/123"
                                // gives ["", "a", "unit", "5", "123"], so 123 is the id. A
                                // non-numeric last segment leaves the id out of the bundle.
                                String[] paths = assignLinkpath.split("/");
                                try {
                                    int lastSegment = Integer.parseInt(paths[paths.length - 1]);
                                    bundle.putInt("BUNDLE_SPONSORSHIP_ID", lastSegment);
                                } catch (Exception e) {
                                }
                                if ("https".equals(activity.getIntent().getData().getScheme())) {
                                    bundle.putInt("BUNDLE_DIRECT_DETAIL", 2);
                                } else {
                                    bundle.putInt("BUNDLE_DIRECT_DETAIL", 1);
                                }
                                newFg.setArguments(bundle);
                                activity.getIntent().setData(null);
                            }
                        }
                    }

                    FragmentTransaction ft = fm.beginTransaction();
                    if (needToHide != null) {
                        ft.hide(needToHide);
                    }
                    ft.add(ResId.getId(activity, "layout_content"), newFg, targetTag).commitAllowingStateLoss();
                }
            } catch (Throwable t) {
                Logger.error("error occurred in showOrCreate : " + t.toString());
            }
            return currentTag = targetTag;
        }
    }

    /**
     * Keeps per-view click counts in storage through Utils under fixed keys, so they survive
     * across launches, and sends them together in one "offerwallTabClick" event.
     */
    private static class ClickTracker {
        private final Activity activity;

        public ClickTracker(Activity activity) {
            this.activity = activity;
            // Counts left over from an earlier instance are sent as soon as this is constructed.
            reportClicks();
        }

        /**
         * Each counter loads its stored value, adds one and saves it back; showView calls one of
         * them per real view change.
         */
        public void countRecommendClick() {
            Utils.saveLong(activity, "SHARED_CLICK_RECOMMEND", Utils.loadLong(activity, "SHARED_CLICK_RECOMMEND") + 1);
        }

        public void countInstallClick() {
            Utils.saveLong(activity, "SHARED_CLICK_INSTALL", Utils.loadLong(activity, "SHARED_CLICK_INSTALL") + 1);
        }

        public void countCpaClick() {
            Utils.saveLong(activity, "SHARED_CLICK_CPA", Utils.loadLong(activity, "SHARED_CLICK_CPA") + 1);
        }

        public void countCpsClick() {
            Utils.saveLong(activity, "SHARED_CLICK_CPS", Utils.loadLong(activity, "SHARED_CLICK_CPS") + 1);
        }

        public void countOngoingClick() {
            Utils.saveLong(activity, "SHARED_CLICK_ONGOING", Utils.loadLong(activity, "SHARED_CLICK_ONGOING") + 1);
        }

        public void countCompleteClick() {
            Utils.saveLong(activity, "SHARED_CLICK_COMPLETE", Utils.loadLong(activity, "SHARED_CLICK_COMPLETE") + 1);
        }

        public void countHelpClick() {
            Utils.saveLong(activity, "SHARED_CLICK_HELP", Utils.loadLong(activity, "SHARED_CLICK_HELP") + 1);
        }

        /**
         * Sends all seven counts in one event and then resets them to zero; nothing is sent when
         * the sum is 0. If anything throws, the counts are not reset, so they go out with the next
         * report.
         */
        public void reportClicks() {
            try {
                long freeChargingStation1 = Utils.loadLong(activity, "SHARED_CLICK_RECOMMEND");
                long freeChargingStation2 = Utils.loadLong(activity, "SHARED_CLICK_INSTALL");
                long freeChargingStation3 = Utils.loadLong(activity, "SHARED_CLICK_CPA");
                long freeChargingStation4 = Utils.loadLong(activity, "SHARED_CLICK_CPS");
                long participationList1 = Utils.loadLong(activity, "SHARED_CLICK_ONGOING");
                long participationList2 = Utils.loadLong(activity, "SHARED_CLICK_COMPLETE");
                long participationList3 = Utils.loadLong(activity, "SHARED_CLICK_HELP");

                long sum = freeChargingStation1 + freeChargingStation2 + freeChargingStation3
                        + freeChargingStation4 + participationList1 + participationList2 + participationList3;
                if (sum == 0) {
                    return;
                }

                Bundle params = new Bundle();
                params.putString("userId", AdiscopeCore.getInstance().getEncodedUserId());
                params.putString("unitId", getUnitId());
                // Recommend, install, CPA and CPS go out as freeChargingStation1 to 4, and
                // ongoing, complete and help as participationList1 to 3.
                params.putLong("freeChargingStation1", freeChargingStation1);
                params.putLong("freeChargingStation2", freeChargingStation2);
                params.putLong("freeChargingStation3", freeChargingStation3);
                params.putLong("freeChargingStation4", freeChargingStation4);
                params.putLong("participationList1", participationList1);
                params.putLong("participationList2", participationList2);
                params.putLong("participationList3", participationList3);
                ReportQueue.getInstance().enqueue("offerwallTabClick", params);

                Utils.saveLong(activity, "SHARED_CLICK_RECOMMEND", 0);
                Utils.saveLong(activity, "SHARED_CLICK_INSTALL", 0);
                Utils.saveLong(activity, "SHARED_CLICK_CPA", 0);
                Utils.saveLong(activity, "SHARED_CLICK_CPS", 0);
                Utils.saveLong(activity, "SHARED_CLICK_ONGOING", 0);
                Utils.saveLong(activity, "SHARED_CLICK_COMPLETE", 0);
                Utils.saveLong(activity, "SHARED_CLICK_HELP", 0);
            } catch (Throwable ignore) {
            }
        }
    }
}
