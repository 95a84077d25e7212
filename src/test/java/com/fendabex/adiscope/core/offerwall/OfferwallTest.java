/*
 * Robolectric tests that drive the offerwall screens the way a host app and Android would. Each
 * test resets the SDK, initializes it on a host activity under a fresh user id, and records every
 * listener callback in events. A show makes the listener log "opened", and the helpers then build
 * AdvancedOfferwallActivity from the intent the host was asked to start. Detail and inquiry
 * screens are built from the intents each screen starts, closed again, and the offerwall is paused
 * and resumed so it reloads. Checks read rows through list adapters, requests logged by
 * Harness.server(), and alert dialogs.
 */
package com.fendabex.adiscope.core.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.Harness;
import com.fendabex.adiscope.core.Adiscope;
import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.model.adv.SponsorshipItem;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;
import com.fendabex.adiscope.core.offerwall.adv.act.CommonActivity;
import com.fendabex.adiscope.core.offerwall.adv.list.BaseOfferwallFragment;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallUtils;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.offerwall.OfferwallAdListener;
import com.fendabex.adiscope.util.ResId;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import adserver.AdServer;

/** The offerwall screens, opened as the app and the Android host open them. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    /**
     * Parses the short JSON literals in the rules tests, which use unquoted names and single
     * quotes, into model items.
     */
    private static final Gson GSON = new Gson();
    /**
     * Deep-link prefix holding the media id and OW_MAIN; tests append the rest of the path, as in
     * LINK + "8/501".
     */
    private static final String LINK = "https://offerwall.ads-platform.example/1001/OW_MAIN/";
    /**
     * Listener callbacks in arrival order, as "kind:unitId" with ":error" added for failures;
     * started() reads entry 0, so a test clears this list before each further show.
     */
    private final List<String> events = new ArrayList<>();
    private Activity host;
    private OfferwallAd offerwall;

    @Before
    public void setUp() throws Exception {
        // Runs before initialize so that no SDK state from an earlier test reaches this one.
        Harness.resetSdk();
        host = Harness.activity();
        assertTrue(Harness.initialize(host));
        // A user of its own, so the server's history starts empty.
        Adiscope.setUserId("t3-" + UUID.randomUUID());
        offerwall = Adiscope.getOfferwallAdInstance(host);
        offerwall.setOfferwallAdListener(new OfferwallAdListener() {
            @Override
            public void onOfferwallAdOpened(String unitId) {
                events.add("opened:" + unitId);
            }

            @Override
            public void onOfferwallAdFailedToShow(String unitId, AdiscopeError error) {
                events.add("failed:" + unitId + ":" + error);
            }

            @Override
            public void onOfferwallAdClosed(String unitId) {
                events.add("closed:" + unitId);
            }
        });
    }

    // ==== the host's side ==== //

    /** Waits for the listener's answer to a show, then starts the screen it asked for. */
    private ActivityController<AdvancedOfferwallActivity> started(String unitId) {
        // Harness.await's result is asserted, so a show that never answers fails here rather than
        // hanging; only the first event is checked.
        assertTrue(Harness.await(() -> !events.isEmpty()));
        assertEquals("opened:" + unitId, events.get(0));
        // The host's shadow hands over the intent the SDK started, and setup() runs create, start
        // and resume before loaded waits for the overlay.
        return loaded(Robolectric.buildActivity(AdvancedOfferwallActivity.class, shadowOf(host).getNextStartedActivity()).setup());
    }

    /**
     * Excluded ad types are passed by name, e.g. open("CPS", "CPA").
     */
    private ActivityController<AdvancedOfferwallActivity> open(String... exclude) {
        assertTrue(offerwall.show(host, "OW_MAIN", exclude));
        return started("OW_MAIN");
    }

    /**
     * Returns the same controller so calls can chain, as open().get() does.
     */
    private static <T extends Activity> ActivityController<T> loaded(ActivityController<T> c) {
        assertTrue(Harness.await(() -> loaded(c.get())));
        return c;
    }

    /** The screen is built and its loading overlay gone. */
    private static boolean loaded(Activity a) {
        // Ids are looked up by name at run time; a missing view gives false, so the wait keeps
        // polling until the layout exists.
        View loading = a.findViewById(ResId.getId(a, "layout_loading"));
        return loading != null && loading.getVisibility() == View.GONE;
    }

    private static ActivityController<CommonActivity> next(Activity from) {
        // Takes the intent off the shadow's queue, so a second call sees the next one; the assert
        // fails if the screen started anything but CommonActivity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CommonActivity.class, intent).setup();
    }

    /** Leaves a sub-screen and brings the offerwall back to the front. */
    private static void back(ActivityController<?> sub, ActivityController<AdvancedOfferwallActivity> offerwall) {
        // Waits for the sub-screen to finish on its own, then runs the rest of its lifecycle so it
        // cannot linger.
        assertTrue(Harness.await(() -> sub.get().isFinishing()));
        sub.pause().stop().destroy();
        // Pause then resume stands in for the offerwall returning to the front; the screen
        // reloads, so the helper waits for the overlay to go again.
        loaded(offerwall.pause().resume());
    }

    /**
     * Moving the main looper's clock 1.1 s forward also runs tasks posted by earlier steps, so the
     * click lands on a settled screen.
     */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // past the double-click guard
        view.performClick();
    }

    private static void click(Activity a, String id) {
        click(a.findViewById(ResId.getId(a, id)));
    }

    /** Clicks the offerwall's tab or sub-menu item with that tag and waits for its view. */
    private static void tab(Activity a, String tag) {
        // Tags beginning with "VIEW_" name fragments, so the wait also needs that fragment's view;
        // tab tags such as TAG_TAB_HISTORY only wait for the overlay.
        click(a.getWindow().getDecorView().findViewWithTag(tag));
        assertTrue(Harness.await(() -> loaded(a) && (!tag.startsWith("VIEW_") || fragmentView(a, tag) != null)));
    }

    private static View fragmentView(Activity a, String tag) {
        // Uses the framework fragment manager, under the same tag the tab carries.
        android.app.Fragment f = a.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    private static String text(Activity a, View root, String id) {
        // Throws if the id is missing or the view is not a TextView, which fails the test at that
        // point.
        return ((TextView) root.findViewById(ResId.getId(a, id))).getText().toString();
    }

    private static String text(Activity a, String id) {
        return text(a, a.getWindow().getDecorView(), id);
    }

    private static ListView list(Activity a, String tag) {
        // Throws a NullPointerException if the fragment has no view yet, so callers first open it
        // with tab or rely on the screen's starting view.
        return fragmentView(a, tag).findViewById(ResId.getId(a, "list_content"));
    }

    /** The rows the list of that view shows, as "title" or, with detailId, "title|detail". */
    private static List<String> rows(Activity a, String tag, String detailId) {
        ListView list = list(a, tag);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // A hidden list or one without an adapter gives an empty result, which tests use to assert
        // that nothing is shown; footers are subtracted, so a count of 3 with one footer gives 2
        // rows.
        for (int i = 0; list.getVisibility() == View.VISIBLE && adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so the text comes from the
            // data and not from rows laid out on screen.
            View row = adapter.getView(i, null, list);
            rows.add(text(a, row, "tv_title") + (detailId == null ? "" : "|" + text(a, row, detailId)));
        }
        return rows;
    }

    private static List<String> rows(Activity a, String tag) {
        return rows(a, tag, null);
    }

    private static void clickRow(Activity a, String tag, int position) {
        ListView list = list(a, tag);
        View row = list.getAdapter().getView(position, null, list);
        View frame = row.findViewById(ResId.getId(a, "layout_offerwall_item_frame"));
        // Same clock advance as click(), so a row click straight after another click is not
        // dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // History rows take clicks on their frame; the other lists answer the ListView's item
        // click, given here with id equal to the position.
        if (frame != null && frame.hasOnClickListeners()) {
            frame.performClick(); // history rows
        } else {
            list.performItemClick(row, position, position);
        }
    }

    /**
     * Titles come in child order, so the asserts also check the menu's order.
     */
    private static List<String> menu(Activity a, String id) {
        ViewGroup menu = a.findViewById(ResId.getId(a, id));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(text(a, menu.getChildAt(i), "tv_title"));
        }
        return titles;
    }

    /** Joins the simple list's first campaign (Puzzle Garden, CPI) from its detail screen. */
    private Intent joinPuzzleGarden(ActivityController<AdvancedOfferwallActivity> c) {
        tab(c.get(), "VIEW_CPI");
        clickRow(c.get(), "VIEW_CPI", 0);
        // The detail screen is the activity the row click started on the offerwall.
        ActivityController<CommonActivity> detail = next(c.get());
        click(detail.get(), "btn_ok");
        // The detail closes itself once it has started the landing page.
        assertTrue(Harness.await(() -> detail.get().isFinishing()));
        // The landing intent is read from the detail's shadow before back() destroys that screen.
        Intent landing = shadowOf(detail.get()).getNextStartedActivity();
        back(detail, c);
        return landing;
    }

    private static void install(Activity a, String packageName) {
        // Registers the package and a launcher entry for it, so both a package lookup and a
        // launcher-intent query for that name succeed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(a.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** Runs r with the device on an Arabic locale, whose digits are not ASCII. */
    private static void inArabic(Runnable r) {
        // Locale.setDefault changes the whole JVM, so the finally block puts the old locale back
        // even when an assertion inside r fails.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            r.run();
        } finally {
            Locale.setDefault(locale);
        }
    }

    // ==== the screens ==== //

    @Test
    public void showOpensTheOfferwallAndClosingReportsClosed() throws Exception {
        ActivityController<AdvancedOfferwallActivity> c = open();
        AdvancedOfferwallActivity a = c.get();
        // The four offerwall sub-menu titles in their order; the history sub-menu stays hidden
        // until its tab is picked.
        assertEquals(Arrays.asList("추천", "간편참여", "구매", "액션"), menu(a, "layout_offerwall_sub_menu"));
        assertEquals(View.GONE, a.findViewById(ResId.getId(a, "layout_history_sub_menu")).getVisibility());
        tab(a, "TAG_TAB_HISTORY");
        assertEquals(View.VISIBLE, a.findViewById(ResId.getId(a, "layout_history_sub_menu")).getVisibility());
        assertEquals(Arrays.asList("진행중", "완료", "도움말"), menu(a, "layout_history_sub_menu"));

        // The closed event is awaited only after the lifecycle has run down, as entry 1 after the
        // opened event.
        click(a, "iv_close");
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        assertTrue(Harness.await(() -> events.size() == 2));
        assertEquals("closed:OW_MAIN", events.get(1));
    }

    @Test
    public void showFailuresReachTheListener() throws Exception {
        // An empty unit id is refused at once with false, yet the listener still gets a failure
        // with an empty unit id, hence "failed::".
        assertFalse(offerwall.show(host, "", new String[0]));
        // An inactive unit is accepted at first, and its failure arrives later through the
        // listener.
        assertTrue(offerwall.show(host, "OW_INACTIVE", new String[0]));
        assertTrue(Harness.await(() -> events.size() == 2));
        // A unit the server does not allow under the family policy.
        assertTrue(offerwall.show(host, "OW_FAMILY", new String[0]));
        assertTrue(Harness.await(() -> events.size() == 3));
        assertEquals(Arrays.asList("failed::" + AdiscopeError.INVALID_REQUEST,
                "failed:OW_INACTIVE:" + AdiscopeError.SERVER_SETTING_ERROR,
                "failed:OW_FAMILY:" + AdiscopeError.GOOGLE_FAMILY_ERROR), events);
        // None of the three failed shows started a screen.
        assertTrue(shadowOf(host).getNextStartedActivity() == null);
    }

    @Test
    public void showDetailOpensTheOfferwallOnThatSponsorship() throws Exception {
        // Opens the offerwall straight onto the detail of sponsorship 501.
        assertTrue(offerwall.showDetail(host, "OW_MAIN", new String[0], 501));
        ActivityController<AdvancedOfferwallActivity> c = started("OW_MAIN");
        ActivityController<CommonActivity> detail = next(c.get());
        assertEquals("Sample Bank", text(detail.get(), "tv_title"));
        assertEquals("Open an account", text(detail.get(), "tv_sub_title"));
        // A link while that offerwall is open is refused, as a second show is.
        assertFalse(offerwall.showDetail(host, LINK + "8/501"));
        // Once this offerwall is torn down, the same link is accepted again.
        c.pause().stop().destroy();

        events.clear();
        // Link path: /mediaId/unitId/excluded type flags (8 = CPS)/sponsorship id.
        assertTrue(offerwall.showDetail(host, LINK + "8/501"));
        c = started("OW_MAIN");
        assertEquals("Sample Bank", text(next(c.get()).get(), "tv_title"));
        // With flag 8 in the link, Daily Market is missing from the recommended list.
        assertTrue(rows(c.get(), "VIEW_RECOMMEND").indexOf("Daily Market") < 0);
        c.pause().stop().destroy();

        events.clear();
        // A sponsorship id that is not a number makes showDetail return false and report
        // INVALID_REQUEST.
        assertFalse(offerwall.showDetail(host, LINK + "8/latest"));
        assertTrue(Harness.await(() -> !events.isEmpty()));
        assertEquals("failed:OW_MAIN:" + AdiscopeError.INVALID_REQUEST, events.get(0));
    }

    @Test
    public void deepLinkStartFetchesTheUnitItself() throws Exception {
        // Counts earlier unit requests so the check below sees only this start's request.
        int unitRequests = Harness.server().received("/offerwall/v2/info/unit/OW_MAIN").size();
        // Started from a VIEW intent without a show, the screen fetches its unit itself, so the
        // count rises by exactly one.
        loaded(Robolectric.buildActivity(AdvancedOfferwallActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "0/501"))).setup());
        assertEquals(unitRequests + 1, Harness.server().received("/offerwall/v2/info/unit/OW_MAIN").size());

        // A sponsorship id of "x" leads to the invalid-link notice.
        Robolectric.buildActivity(AdvancedOfferwallActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "0/x"))).setup();
        assertTrue(Harness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("잘못된 링크"));

        // An inactive unit: the notice tells the error's description.
        Robolectric.buildActivity(AdvancedOfferwallActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://offerwall.ads-platform.example/1001/OW_INACTIVE/0/501"))).setup();
        // The notice's last line is the error's description, after a newline.
        assertTrue(Harness.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("\n" + AdiscopeError.SERVER_SETTING_ERROR.getDescription())));

        // A link without the unit id: a notice, not a crash.
        Robolectric.buildActivity(AdvancedOfferwallActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://offerwall.ads-platform.example/1001"))).setup();
        assertTrue(Harness.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("\n" + AdiscopeError.INTERNAL_ERROR.getDescription())));
    }

    @Test
    public void listsShowTheServersCampaignsPerTheUnitsConfig() throws Exception {
        // OW_MAIN's starting view is the recommended list, so its rows can be read without a tab
        // click.
        AdvancedOfferwallActivity a = open().get();
        // Offerwall list on top (offerwallListTop): best ads per type, then the sponsorship banners.
        assertEquals(Arrays.asList("Puzzle Garden", "Knight Saga", "Daily Market", "News Letter", "Sample Bank"),
                rows(a, "VIEW_RECOMMEND"));
        // Every campaign and the wrapped SP_CPA sponsorship: 100 + 300 + 500 + 50 + 1000.
        assertEquals("1950coin", text(a, "tv_total_reward"));
        // Icons and banners are fetched from the data's image URLs into the cache.
        assertTrue(Harness.await(() -> AdvancedOfferwallActivity.imageCache.get("https://edge.ads-platform.example/banners/samplebank.png") != null));
        tab(a, "VIEW_CPI");
        // With tv_reward as the detail, each row reads "title|amount unit".
        assertEquals(Arrays.asList("Puzzle Garden|100coin", "Knight Saga|300coin"), rows(a, "VIEW_CPI", "tv_reward"));
        tab(a, "VIEW_EVENT");
        assertEquals(Arrays.asList("Daily Market"), rows(a, "VIEW_EVENT"));
        tab(a, "VIEW_CPA");
        assertEquals(Arrays.asList("Sample Bank", "News Letter"), rows(a, "VIEW_CPA"));
    }

    @Test
    public void unitWithoutDefaultConfigOpensOnItsBestAds() throws Exception {
        assertTrue(offerwall.show(host, "OW_NO_CONFIG", new String[0]));
        AdvancedOfferwallActivity a = started("OW_NO_CONFIG").get();
        // No config means an empty sub-menu, and the recommended list opens without Puzzle Garden.
        assertEquals(Arrays.asList(), menu(a, "layout_offerwall_sub_menu"));
        assertEquals(Arrays.asList("Knight Saga", "Daily Market", "News Letter", "Sample Bank"), rows(a, "VIEW_RECOMMEND"));
    }

    @Test
    public void recommendListKeepsItsTopItemsFirst() throws Exception {
        // OW_TOP names both CPI and CPE, and has a second top item, Flash Sale (CPS).
        assertTrue(offerwall.show(host, "OW_TOP", new String[0]));
        ActivityController<AdvancedOfferwallActivity> c = started("OW_TOP");
        // The two top items come first, ahead of the other campaigns.
        assertEquals(Arrays.asList("Puzzle Garden", "Flash Sale", "Knight Saga", "Daily Market", "News Letter", "Sample Bank"),
                rows(c.get(), "VIEW_RECOMMEND"));
        tab(c.get(), "VIEW_CPI");
        assertEquals(Arrays.asList("Puzzle Garden", "Knight Saga"), rows(c.get(), "VIEW_CPI"));
        joinPuzzleGarden(c);
        List<String> left = Arrays.asList("Flash Sale", "Knight Saga", "Daily Market", "News Letter", "Sample Bank");
        // After the join, Puzzle Garden is gone and Flash Sale leads.
        assertEquals(left, rows(c.get(), "VIEW_RECOMMEND"));
        ((BaseOfferwallFragment) c.get().getFragmentManager().findFragmentByTag("VIEW_RECOMMEND")).refresh();
        assertEquals(left, rows(c.get(), "VIEW_RECOMMEND"));
    }

    @Test
    public void joinOpensTheLandingUrlAndTheCampaignShowsInOngoing() throws Exception {
        ActivityController<AdvancedOfferwallActivity> c = open();
        Intent landing = joinPuzzleGarden(c);
        // The landing intent carries the store page of the joined app.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzlegarden", landing.getDataString());
        AdvancedOfferwallActivity a = c.get();
        // A joined install campaign returns the user to the ongoing history and leaves the simple list.
        assertEquals(View.VISIBLE, a.findViewById(ResId.getId(a, "layout_history_sub_menu")).getVisibility());
        // The ongoing list holds the joined campaign with its reward.
        assertEquals(Arrays.asList("Puzzle Garden|100coin"), rows(a, "VIEW_ONGOING", "tv_reward_detail"));
        // The completed list reloads both history lists; the hidden ongoing one stays hidden.
        tab(a, "VIEW_COMPLETE");
        // The ongoing fragment's view exists but is not shown once the completed view is picked.
        assertFalse(fragmentView(a, "VIEW_ONGOING").isShown());
        tab(a, "TAG_TAB_OFFERWALL");
        // Only Knight Saga is left in the simple list after the join.
        assertEquals(Arrays.asList("Knight Saga"), rows(a, "VIEW_CPI"));
    }

    @Test
    public void completeShowsTheServersResultInCompleted() throws Exception {
        ActivityController<AdvancedOfferwallActivity> c = open();
        joinPuzzleGarden(c);
        // Installing the app lets the install check on the ongoing row succeed.
        install(c.get(), "com.example.puzzlegarden");
        clickRow(c.get(), "VIEW_ONGOING", 0);
        ActivityController<CommonActivity> detail = next(c.get());
        // A participating install campaign's button is the install check, not the join.
        assertEquals("설치 확인", text(detail.get(), "btn_ok"));
        // Counts earlier completion requests so the check below sees exactly one new one.
        int completions = Harness.server().received("/offerwall/v5/completeOffer").size();
        click(detail.get(), "btn_ok");
        back(detail, c);
        assertEquals(completions + 1, Harness.server().received("/offerwall/v5/completeOffer").size());
        tab(c.get(), "VIEW_COMPLETE");
        // The completed list loads asynchronously, so its row is awaited before it is read.
        assertTrue(Harness.await(() -> rows(c.get(), "VIEW_COMPLETE").size() == 1));
        // The completed row's detail text combines the completion count with the reward.
        assertEquals(Arrays.asList("Puzzle Garden|1회 완료 100coin"), rows(c.get(), "VIEW_COMPLETE", "tv_reward_detail"));
        // Once completed, the campaign has left the ongoing list.
        assertEquals(Arrays.asList(), rows(c.get(), "VIEW_ONGOING"));
        // The row's inquiry button shows what an inquiry needs.
        ListView list = list(c.get(), "VIEW_COMPLETE");
        // The inquiry button belongs to the row view, so it is found in a freshly built row.
        click(list.getAdapter().getView(0, null, list).findViewById(ResId.getId(c.get(), "tv_inquiry_layout")));
        assertTrue(Harness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The inquiry notice begins with the reward line.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("리워드: 100coin"));
    }

    @Test
    public void sponsorshipJoinOpensItsPageAndASecondJoinIsRefused() throws Exception {
        assertTrue(offerwall.showDetail(host, "OW_MAIN", new String[0], 501));
        ActivityController<AdvancedOfferwallActivity> c = started("OW_MAIN");
        ActivityController<CommonActivity> detail = next(c.get());
        // The join runs under an Arabic locale, so the ids it writes into the page link must stay
        // ASCII, as the 9001 check below requires.
        inArabic(() -> {
            click(detail.get(), "btn_ok");
            assertTrue(Harness.await(() -> shadowOf(detail.get()).peekNextStartedActivity() != null));
        });
        // The page URL carries the sponsorship's creatives id as a query parameter.
        Uri page = shadowOf(detail.get()).getNextStartedActivity().getData();
        assertEquals("/offerwall/sponsorship/page", page.getPath());
        assertEquals("9001", page.getQueryParameter("creativesId"));
        // A second join of the same sponsorship shows a notice and does not open the page again.
        click(detail.get(), "btn_ok");
        assertTrue(Harness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Sample Bank was already joined.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(detail.get(), "iv_close");
        back(detail, c);
        tab(c.get(), "VIEW_CPA");
        // Only News Letter is left in the CPA list after the sponsorship join.
        assertEquals(Arrays.asList("News Letter"), rows(c.get(), "VIEW_CPA"));
    }

    @Test
    public void helpsInquiryFormReachesTheServer() throws Exception {
        ActivityController<AdvancedOfferwallActivity> c = open();
        // The join gives the inquiry form a campaign for it to send.
        joinPuzzleGarden(c);
        tab(c.get(), "VIEW_HELP");
        click(c.get(), "btn_goto_inquiry");
        ActivityController<CommonActivity> form = next(c.get());
        Activity f = form.get();
        assertEquals("문의하기", text(f, "tv_activity_title"));
        ((EditText) f.findViewById(ResId.getId(f, "nps_et_name"))).setText("Kim");
        ((EditText) f.findViewById(ResId.getId(f, "nps_et_email"))).setText("kim@example.com");
        ((EditText) f.findViewById(ResId.getId(f, "nps_et_content"))).setText("No reward yet.");
        // Counts earlier inquiries so the fields below are read from this one.
        int sent = Harness.server().inquiries().size();
        click(f, "nps_btn_send");
        assertTrue(Harness.await(f::isFinishing));
        List<AdServer.Request> inquiries = Harness.server().inquiries();
        assertEquals(sent + 1, inquiries.size());
        // The form sends the joined campaign's key and name with what was typed; groupId arrives
        // as a string.
        Map<String, Object> fields = inquiries.get(sent).params();
        assertEquals("cpi-puzzle-01", fields.get("campaignKey"));
        assertEquals("Puzzle Garden", fields.get("adName"));
        assertEquals("Kim", fields.get("name"));
        assertEquals("kim@example.com", fields.get("email"));
        assertEquals("No reward yet.", fields.get("content"));
        assertEquals("11", fields.get("groupId"));
    }

    @Test
    public void permissionScreenAsksAndHandsBackToTheOfferwall() throws Exception {
        // The screen takes the permissions to ask for and the unit id to hand back as extras.
        Intent intent = new Intent(host, PermissionMgmtActivity.class)
                .putStringArrayListExtra("Permission", new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA)))
                .putExtra("BUNDLE_UNIT_ID", "OW_MAIN");
        PermissionMgmtActivity p = Robolectric.buildActivity(PermissionMgmtActivity.class, intent).setup().get();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(p).getLastRequestedPermission().requestedPermissions));
        // Result 0 is PackageManager.PERMISSION_GRANTED, which makes the screen finish and
        // broadcast.
        p.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(p.isFinishing());
        List<Intent> broadcasts = shadowOf(p.getApplication()).getBroadcastIntents();
        // The hand-back broadcast uses the controller's class name as its action and carries the
        // unit id.
        Intent back = broadcasts.get(broadcasts.size() - 1);
        assertEquals(OfferwallAdController.class.getName(), back.getAction());
        assertEquals("OW_MAIN", back.getStringExtra("BUNDLE_UNIT_ID"));

        // Already granted: nothing to ask, so it hands back at once.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int sent = broadcasts.size();
        p = Robolectric.buildActivity(PermissionMgmtActivity.class, intent).setup().get();
        assertTrue(p.isFinishing());
        assertEquals(sent + 1, shadowOf(p.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void tabClicksAreReportedAsOfferwallTabClick() throws Exception {
        ActivityController<AdvancedOfferwallActivity> c = open();
        tab(c.get(), "VIEW_CPI");
        tab(c.get(), "TAG_TAB_HISTORY");
        tab(c.get(), "VIEW_HELP");
        c.pause().stop().destroy();
        // Reports carry the encoded user id, so the search below matches on that form.
        String userId = AdiscopeCore.getInstance().getEncodedUserId();
        // Flushing sends the queued reports, so the server can see the tab event.
        ReportQueue.getInstance().flush();
        assertTrue(Harness.await(() -> tabClick(userId) != null));
        Map<String, Object> data = tabClick(userId);
        assertEquals("OW_MAIN", data.get("unitId"));
        // The 1s match the views this test showed: the starting recommended view, CPI, the ongoing
        // view that opens under the history tab, and help.
        assertEquals(Arrays.asList(1L, 1L, 0L, 0L, 1L, 0L, 1L), Arrays.asList(data.get("freeChargingStation1"),
                data.get("freeChargingStation2"), data.get("freeChargingStation3"), data.get("freeChargingStation4"),
                data.get("participationList1"), data.get("participationList2"), data.get("participationList3")));
    }

    // ==== rules the screens rest on ==== //

    @Test
    public void listsLeaveOutExcludedTypesAndInstalledApps() throws Exception {
        // The flag value is parsed under a locale whose digits are not ASCII, and the names must
        // come out the same.
        inArabic(() -> assertEquals(Arrays.asList("CPS", "CPI", "CPA"), ((OfferwallAdController) offerwall).parseExcludeAdTypes(13)));
        install(host, "com.example.puzzlegarden");
        AdvancedOfferwallActivity a = open("CPS", "CPA").get();
        // The SP_CPA sponsorship goes with CPA; the installed Puzzle Garden leaves the simple list.
        assertEquals(Arrays.asList("Knight Saga"), rows(a, "VIEW_RECOMMEND"));
        // 300 is Knight Saga's reward alone, the only campaign left.
        assertEquals("300coin", text(a, "tv_total_reward"));
        tab(a, "VIEW_CPI");
        assertEquals(Arrays.asList("Knight Saga"), rows(a, "VIEW_CPI"));
        tab(a, "VIEW_EVENT");
        assertEquals(Arrays.asList(), rows(a, "VIEW_EVENT"));
        tab(a, "VIEW_CPA");
        assertEquals(Arrays.asList(), rows(a, "VIEW_CPA"));
    }

    @Test
    public void joinedCampaignsLeaveTheListsUnlessRejoinable() throws Exception {
        ActivityController<AdvancedOfferwallActivity> c = open();
        joinPuzzleGarden(c);
        tab(c.get(), "TAG_TAB_OFFERWALL");
        tab(c.get(), "VIEW_EVENT");
        // Daily Market is rejoinable, so joining it should not remove it from the list.
        clickRow(c.get(), "VIEW_EVENT", 0); // Daily Market, rejoinable
        ActivityController<CommonActivity> detail = next(c.get());
        click(detail.get(), "btn_ok");
        // Its join starts a landing page, after which the detail is closed by hand.
        assertTrue(Harness.await(() -> shadowOf(detail.get()).getNextStartedActivity() != null));
        click(detail.get(), "iv_close");
        back(detail, c);
        c.pause().stop().destroy();

        events.clear();
        // A new open reloads the lists from the server's history for this user.
        AdvancedOfferwallActivity a = open().get();
        assertEquals(Arrays.asList("Knight Saga", "Daily Market", "News Letter", "Sample Bank"), rows(a, "VIEW_RECOMMEND"));
        tab(a, "VIEW_EVENT");
        assertEquals(Arrays.asList("Daily Market"), rows(a, "VIEW_EVENT"));
        tab(a, "VIEW_ONGOING");
        // Both joined campaigns, Puzzle Garden and Daily Market, are now ongoing.
        assertEquals(2, rows(a, "VIEW_ONGOING").size());
    }

    @Test
    public void detailStickerAndButtonsFollowTheStatus() throws Exception {
        OfferwallItem cpi = GSON.fromJson("{adType: 'CPI', title: 'Puzzle Garden', rewardAmount: 100, rewardUnit: 'coin'}", OfferwallItem.class);
        OfferwallItem cpca = GSON.fromJson("{adType: 'CPCA', title: 'Quiz', rewardAmount: 10, rewardUnit: 'coin'}", OfferwallItem.class);
        List<String> shown = new ArrayList<>();
        // 0 offered, 1 participating, 2 done, 3 past the deadline.
        for (int status = 0; status <= 4; status++) {
            Activity d = Robolectric.buildActivity(CommonActivity.class, new Intent(host, CommonActivity.class)
                    .putExtra("BUNDLE_OFFERWALL_ITEM", status < 4 ? cpi : cpca).putExtra("BUNDLE_UNIT_ID", "OW_MAIN")
                    .putExtra("BUNDLE_PROCESSING_STATUS", status % 4)).setup().get();
            ImageView sticker = d.findViewById(ResId.getId(d, "iv_sticker"));
            View ok = d.findViewById(ResId.getId(d, "btn_ok"));
            // Each entry is "sticker|button|reward": the sticker's resource name without its
            // prefix or "-", the button's label or "no button", and the reward text or "off" when
            // that view is disabled.
            shown.add((sticker.getDrawable() == null ? "-" : d.getResources().getResourceEntryName(
                    shadowOf(sticker.getDrawable()).getCreatedFromResId()).replace("nps_ic_sticker_", ""))
                    + "|" + (ok.getVisibility() == View.VISIBLE ? text(d, "btn_ok") : "no button")
                    + "|" + (d.findViewById(ResId.getId(d, "tv_reward")).isEnabled() ? text(d, "tv_reward") : "off"));
        }
        assertEquals(Arrays.asList("-|참여하기|100coin", "participating|설치 확인|100coin", "success|no button|off",
                "deadline|no button|off", "-|클릭하고 참여하기|10coin"), shown);
        // Without an item the screen closes.
        assertTrue(Robolectric.buildActivity(CommonActivity.class, new Intent(host, CommonActivity.class)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(CommonActivity.class, new Intent(host, CommonActivity.class)
                .putExtra("BUNDLE_UNIT_ID", "OW_MAIN")).setup().get().isFinishing());
    }

    @Test
    public void rewardTextGroupsDigitsAndPrefersTheSponsorshipsOwnText() throws Exception {
        // 123450000 splits into 1억 (100000000) and 23450000, which is 2345만; the zero remainder
        // below 만 is left out.
        assertEquals("1억2345만coin", OfferwallUtils.formatReward(123450000, "coin", false));
        // 10000 is exactly 1만, and the empty lower group is not written.
        assertEquals("1만coin", OfferwallUtils.formatReward(10000, "coin", false));
        // Zero with no unit gives "0", with no unit text.
        assertEquals("0", OfferwallUtils.formatReward(0, null, false));
        // The total reward keeps only the highest group from 억 up.
        assertEquals("1억coin", OfferwallUtils.formatReward(123450000, "coin", true));
        // 12345 is below 억, so the total flag leaves it in full as 1만2345.
        assertEquals("1만2345coin", OfferwallUtils.formatReward(12345, "coin", true));
        SponsorshipItem sponsorship = GSON.fromJson("{rewardAmount: 20000, rewardUnit: 'coin', prefixReward: '+', rewardText: 'Up to 2만coin'}", SponsorshipItem.class);
        // A sponsorship's own rewardText is used as given, in place of the formatted amount.
        assertEquals("Up to 2만coin", OfferwallUtils.getSponsorshipRewardText(sponsorship));
        sponsorship = GSON.fromJson("{rewardAmount: 20000, rewardUnit: 'coin', prefixReward: '+'}", SponsorshipItem.class);
        // Without rewardText, the prefix is put before the formatted amount: "+" with 2만coin.
        assertEquals("+2만coin", OfferwallUtils.formatItemReward(new OfferwallItem(sponsorship)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> tabClick(String userId) {
        try {
            for (AdServer.Request report : Harness.server().reports()) {
                for (Map<String, Object> item : (List<Map<String, Object>>) report.params().get("items")) {
                    Map<String, Object> data = (Map<String, Object>) item.get("data");
                    if ("offerwallTabClick".equals(item.get("event")) && userId.equals(data.get("userId"))) {
                        return data;
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }
}
