/*
 * Shows the detail screen for one offerwall item handed over in the host activity's intent, and
 * turns a tap on the reward or OK button into a server request. onActivityCreated finds the views,
 * reads the intent extras, styles the screen by processingStatus and binds the item. For status 0
 * it also queues a detail-show report. A tap first fetches the ad id asynchronously; with a valid
 * id the fragment either asks the server to complete the offer or asks for landing info, and
 * sponsorship items go to a validate call instead. Responses update static state on
 * AdvancedOfferwallActivity and may open a URL, show a dialog or finish the activity, all working
 * on the shared item, unitId and processingStatus fields.
 */
package com.fendabex.adiscope.core.offerwall.adv.list;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.util.AdIdProvider;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.util.PackageUtils;
import com.fendabex.adiscope.core.model.SponsorshipValidateItem;
import com.fendabex.adiscope.core.model.adv.AdType;
import com.fendabex.adiscope.core.model.adv.CompleteOffer;
import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.model.adv.OfferwallLandingInfo;
import com.fendabex.adiscope.core.model.adv.SponsorshipItem;
import com.fendabex.adiscope.core.network.SessionManager;
import com.fendabex.adiscope.core.offerwall.adv.list.dialog.BaseDialog.DialogListener;
import com.fendabex.adiscope.core.offerwall.adv.list.dialog.ConfirmDialog;
import com.fendabex.adiscope.core.offerwall.adv.list.dialog.MessageDialog;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;
import com.fendabex.adiscope.core.offerwall.adv.act.CommonActivity;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallLauncher;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallResourceUtils;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallUtils;
import com.fendabex.adiscope.core.offerwall.adv.widget.SafeClickListener;
import com.fendabex.adiscope.core.support.v4.app.Fragment;
import com.fendabex.adiscope.util.ResId;
import com.fendabex.adiscope.util.Utils;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

public class DetailFragment extends Fragment {
    
    /**
     * Set from the intent in initViews; later replaced by the server's refresh campaign when the
     * user confirms a refused landing at status 0 or 1.
     */
    private OfferwallItem item;
    private String unitId;
    /**
     * Read from BUNDLE_PROCESSING_STATUS, 0 when absent. Here 0 enables the show and action
     * reports, 1 with a CPI item switches to the install check, 2 to 5 hide the OK button and
     * disable the reward button, and 3 to 5 also gray the reward button.
     */
    private int processingStatus = 0;
    /**
     * Intent position of the item, 0 when absent; it is only sent in the action report.
     */
    private int itemIndex;
    private String tabName;


    public static DetailFragment newInstance() {
        return new DetailFragment();
    }
    
    /**
     * initViews must run first, because setClickListeners and bindItemData use the view fields it
     * assigns. It also sets processingStatus, which decides the show report below. If initViews
     * finishes the activity for lack of an item, bindItemData returns at once and the report sends
     * empty network and campaign key.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setClickListeners();
        bindItemData();
        if (processingStatus == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("userId", AdiscopeCore.getInstance().getEncodedUserId());
            bundle.putString("unitId", AdvancedOfferwallActivity.getUnitId());
            bundle.putString("network", item != null ? item.getNetwork() : "");
            bundle.putString("campaignKey", item != null ? item.getCampaignKey() : "");
            ReportQueue.getInstance().enqueue("offerwallDetailShow", bundle);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout id is resolved by name at runtime through ResId rather than through a
        // generated R constant.
        return inflater.inflate(ResId.getLayoutId(getActivity(), "nps_fragment_detail_offerwall"), container, false);
    }
    
    
    /**
     * Mirrors which title the activity bar shows; false matches the generic detail title set in
     * initViews.
     */
    boolean scrolled = false;
    
    /**
     * Writes to the title view only when the state flips, so each scroll event does not reset the
     * text. True shows the item title and false the generic detail title. The view is looked up in
     * the activity's layout, not the fragment's.
     */
    private void updateActivityTitle(boolean scrolled) {
        if (this.scrolled != scrolled) {
            String title;
            if (scrolled) {
                title = item.getTitle();
            } else {
                title = getString(ResId.getStringId(getActivity(), "nps_offerwall_detail_title"));
            }
            TextView titleView = (TextView) getActivity().findViewById(ResId.getId(getActivity(), "tv_activity_title"));
            titleView.setText(title);
            this.scrolled = scrolled;
        }
    }
    
    /**
     * View references assigned once in initViews and reused by bindItemData and the click
     * handlers.
     */
    View layoutOfferwallItem;
    ImageView iconView;
    TextView titleView;
    View campaignTypeView;
    TextView subTitleView;
    TextView rewardView;
    ImageView stickerView;
    TextView descriptionView;
    LinearLayout rewardInfoLayout;
    Button okButton;
    
    private void initViews() {
        View view = getView();
        layoutOfferwallItem = view.findViewById(ResId.getId(getActivity(), "layout_offerwall_item"));
        iconView = (ImageView) view.findViewById(ResId.getId(getActivity(), "iv_icon"));
        titleView = (TextView) view.findViewById(ResId.getId(getActivity(), "tv_title"));
        campaignTypeView = view.findViewById(ResId.getId(getActivity(), "view_campaign_type"));
        subTitleView = (TextView) view.findViewById(ResId.getId(getActivity(), "tv_sub_title"));
        rewardView = (TextView) view.findViewById(ResId.getId(getActivity(), "tv_reward"));
        stickerView = (ImageView) view.findViewById(ResId.getId(getActivity(), "iv_sticker"));
        descriptionView = (TextView) view.findViewById(ResId.getId(getActivity(), "tv_description"));

        rewardInfoLayout = (LinearLayout) view.findViewById(ResId.getId(getActivity(), "layout_cpca_reward_info"));
        
        okButton = (Button) view.findViewById(ResId.getId(getActivity(), "btn_ok"));
        
        // Theme colors and drawables come from OfferwallResourceUtils; the gray styling further
        // down can override the reward button's look.
        rewardView.setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(), "_bg_round"));
        rewardView.setTextColor(OfferwallResourceUtils.getColor(getActivity(), "_btn_text_color"));
        okButton.setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(), "_bg_button"));
        
        // Without extras the fields keep their defaults, so item stays null and the check below
        // finishes the activity.
        if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {

            item = (OfferwallItem) getActivity().getIntent().getSerializableExtra("BUNDLE_OFFERWALL_ITEM");
            unitId = getActivity().getIntent().getStringExtra("BUNDLE_UNIT_ID");
            processingStatus = getActivity().getIntent().getIntExtra("BUNDLE_PROCESSING_STATUS", 0);
            itemIndex = getActivity().getIntent().getIntExtra("BUNDLE_ITEM_INDEX", 0);
            tabName = getActivity().getIntent().getStringExtra("BUNDLE_TAB_NAME");
        }
        // Without extras, an item or a unit id there is nothing to show.
        if (item == null || TextUtils.isEmpty(unitId)) {
            getActivity().finish();
            return;
        }
        
        // Binds the item before the status styling, so the styling below applies on top of the
        // bound content.
        bindItemData();

        layoutOfferwallItem.setBackgroundColor(getResources().getColor(ResId.getColorId(getActivity(), "nps_gray")));

        rewardView.setEnabled(true);
        // The sticker image is chosen from processingStatus alone.
        stickerView.setImageResource(OfferwallUtils.stickerDrawableId(getActivity(), processingStatus));
        
        // 상태 2~5인 아이템은 확인 버튼을 숨기고 리워드 버튼을 비활성화
        if (processingStatus == 2
                || processingStatus == 3
                || processingStatus == 4
                || processingStatus == 5) {
            okButton.setVisibility(View.GONE);
            rewardView.setEnabled(false);
        }
        
        // 상태 1인 CPI 아이템은 확인 버튼 문구를 설치 확인으로 변경
        if (processingStatus == 1) {
            if (AdType.isOfferwallCPI(item.getAdType())) {
                okButton.setText(getString(ResId.getStringId(getActivity(), "nps_offerwall_check_install")));
            }
        }

        // 상태 3~5인 아이템은 리워드 버튼 컬러 회색으로 변경
        if (processingStatus == 3
                || processingStatus == 4
                || processingStatus == 5) {
            rewardView.setBackgroundResource(ResId.getDrawableId(getActivity(), "nps_bg_gray_roundrect"));
            rewardView.setTextColor(getResources().getColor(ResId.getColorId(getActivity(), "nps_text_gray_gray_black2")));
        }
        // Runs after the status checks, so for a CPCA item this participate label replaces any
        // label set above. A button hidden for status 2 to 5 stays hidden.
        if (AdType.isOfferwallCPCA(item.getAdType()) || AdType.isSponsorshipCPCA(item.getAdType())) {
            rewardInfoLayout.setVisibility(View.VISIBLE);
            okButton.setText(getString(ResId.getStringId(getActivity(), "nps_offerwall_cpca_participate_btn")));
        }

        // Reset so the flag agrees with the generic title set next; otherwise the first scroll
        // change might not update the bar.
        scrolled = false;

        ((CommonActivity) getActivity()).setTitle(getString(ResId.getStringId(getActivity(), "nps_offerwall_detail_title")));

        // Any scroll offset above zero counts as scrolled. At scrollY 0 the bar shows the detail
        // title, and at scrollY 12 it shows the item title; further scrolling changes nothing
        // until it returns to 0.
        final ScrollView scrollView = (ScrollView) getView().findViewById(ResId.getId(getActivity(), "scroll_view"));
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateActivityTitle(scrollView.getScrollY() > 0);
            }
        });
    }
    
    /**
     * A null field leaves whatever the view already shows. After switching to a replacement item,
     * a missing title, subtitle or description keeps the previous item's text. Without an item
     * (initViews has finished the activity) nothing is bound.
     */
    private void bindItemData() {
        if (item == null) {
            return;
        }
        
        if (item.getTitle() != null) {
            titleView.setText(item.getTitle());
        }
        
        if (item.getAdType() != null) {
            campaignTypeView.setBackgroundResource(OfferwallUtils.itemTypeDrawableId(getActivity(), item.getAdType()));
        }
        
        if (item.getActionDescription() != null) {
            subTitleView.setText(item.getActionDescription());
        }
        
        // Unlike the null-guarded fields, the reward text is rewritten on every bind through
        // formatItemReward.
        rewardView.setText(OfferwallUtils.formatItemReward(item));
        
        if (item.getDescription() != null) {
            descriptionView.setText(item.getDescription());
        }

        // The icon is reset to the placeholder, then loadImage is given the item's icon URL with a
        // null third argument.
        iconView.setImageResource(ResId.getDrawableId(getActivity(), "nps_ic_face_rectangle"));
        OfferwallUtils.loadImage(iconView, item.getIconUrl(), null);
    }
    
    /**
     * Both buttons lead to the same handleAction, so they behave the same for every status. For
     * statuses 2 to 5 the OK button is hidden and the reward button disabled, so neither can be
     * tapped.
     */
    private void setClickListeners() {
        rewardView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSingleClick(View v) {
                handleAction();
            }
        });
        
        okButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSingleClick(View v) {
                handleAction();
            }
        });
    }
    
    /**
     * Creates a Handler without an explicit Looper, so it is bound to the calling thread's looper
     * (the UI thread, since this runs from a click). AdIdProvider.fetch later delivers the ad id
     * as msg.obj. A valid id is stored in AdiscopeCore before any request. An invalid id only
     * shows a non-cancelable ConfirmDialog whose two buttons both just dismiss it.
     */
    private void handleAction() {
        
        // 광고 ID를 받은 뒤 유효하면 완료 요청 또는 랜딩 정보 요청
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String adId = (String) msg.obj;

                if (AdIdProvider.isValidAdId(adId)) {
                    
                    AdiscopeCore.getInstance().updateAdId(adId);
                    
                    // The action report fires only for status 0, as the show report does, and adds
                    // tab, title, index and ad type.
                    if (processingStatus == 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("userId", AdiscopeCore.getInstance().getEncodedUserId());
                        bundle.putString("unitId", AdvancedOfferwallActivity.getUnitId());
                        bundle.putString("network", item != null ? item.getNetwork() : "");
                        bundle.putString("campaignKey", item != null ? item.getCampaignKey() : "");
                        bundle.putString("tabNameKey", tabName);
                        bundle.putString("itemTitleKey", item != null? item.getTitle() : "");
                        bundle.putInt("itemIndexKey", itemIndex);
                        bundle.putString("itemAdType", item != null? item.getAdType() : "");
                        ReportQueue.getInstance().enqueue("offerwallDetailAction", bundle);
                    }
                    
                    // Status 1 CPI with the package installed: completion is requested only if the
                    // package is also executable, and either way landing is skipped. An installed
                    // but non-executable package does nothing. An uninstalled one falls through to
                    // requestLandingInfo and lands again.
                    if (processingStatus == 1
                            && AdType.isOfferwallCPI(item.getAdType())
                            && PackageUtils.isInstalled(getActivity(), item.getPackageName())) {
                        if (PackageUtils.isExecutable(getActivity(), item.getPackageName())) {
                            requestComplete();
                        }
                        return false;
                    }
                    requestLandingInfo();
                    
                } else {
                    ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
                    confirmDialog.setCancelable(false);
                    confirmDialog.setDialogListener(new DialogListener() {
                        @Override
                        public void onConfirm(DialogFragment dialog) {
                            dialog.dismiss();
                        }
                        
                        @Override
                        public void onCancel(DialogFragment dialog) {
                            dialog.dismiss();
                        }
                    });
                    // The ad id may arrive after the fragment has left its activity, so the dialog
                    // is only shown while one is attached.
                    if (getActivity() != null) {
                        confirmDialog.show(getActivity().getFragmentManager(), "");
                    }
                }
                return false;
            }
        });
        
        AdIdProvider.fetch(getContext(), handler);
    }
    
    /**
     * Asks the server to mark the offer complete, sending the encoded full user id for unitId,
     * network, campaign key and group id. Any successful HTTP response bumps the refresh count
     * whether or not the offer completed.
     */
    private void requestComplete() {
        
        Executor<CompleteOffer> executor =
                SessionManager.getApiService().getCompleteOffer (
                        AdiscopeCore.getInstance().getEncodedFullUserId(unitId),
                        item.getNetwork(), item.getCampaignKey(), item.getGroupId());
        
        SessionManager.getInstance().executeWithSession(executor, new Callback<CompleteOffer>() {
            @Override
            public void onResponse(Executor<CompleteOffer> executor, Response<CompleteOffer> response) {

                // The response can arrive after the fragment detaches; without this check the
                // calls below would use a null activity.
                if (getActivity() == null) return;

                if (response.isSuccessful()) {
                    final CompleteOffer completeOffer = response.body();
                    AdvancedOfferwallActivity.incrementRefreshCount();

                    // A completed offer simply finishes the activity, with no message.
                    if (completeOffer.isResult()) {
                        //완료
                        getActivity().finish();

                    } else {
                        //완료 되지 않은 경우
                        boolean isFinish = false;

                        // Only codes 3100, 4100 and 6100 also mark the item removed with the flag
                        // set; every refusal, listed or not, shows the server's title and message.
                        switch(completeOffer.getCode()) {
                            case 3100:
                            case 4100:
                            case 6100:
                                isFinish = true;
                                break;
                            default:
                                break;
                        }

                        if (isFinish) {
                            AdvancedOfferwallActivity.setRemovedItemWithFlag(item, true);
                        }
                        OfferwallLauncher.showMessageDialog(completeOffer.getClientTitle(),
                                completeOffer.getClientMessage()).show(getActivity().getFragmentManager(), "");
                    }
                } else {
                    // A non-2xx response shows "server: " plus the HTTP status, so a 500 shows
                    // "server: 500".
                    Logger.debug("requestComplete.onResponse fail : " + response.code());
                    OfferwallLauncher.showErrorCode(getActivity(), "server: " + response.code());
                }
            }
            
            @Override
            public void onFailure(Executor<CompleteOffer> executor, Throwable t) {
                Logger.debug("requestComplete.onFailure : " + t);
                OfferwallLauncher.showNetworkError(getActivity());
            }
        });
    }
    
    /**
     * A sponsorship's join: the server validates the item, then its page opens and the item is
     * marked removed. A refusal shows the server's message.
     */
    private void requestSponsorshipJoin(final SponsorshipItem sponsorshipItem) {
        // Validates by the sponsorship's item id and creatives id, plus the encoded full user id
        // for unitId.
        Executor<SponsorshipValidateItem> executor =
                SessionManager.getApiService().getSponsorshipValidateItem(
                        sponsorshipItem.getItemId(), sponsorshipItem.getCreativesId(),
                        AdiscopeCore.getInstance().getEncodedFullUserId(unitId));

        SessionManager.getInstance().executeWithSession(executor, new Callback<SponsorshipValidateItem>() {
            @Override
            public void onResponse(Executor<SponsorshipValidateItem> executor, Response<SponsorshipValidateItem> response) {
                if (getActivity() == null) {
                    return;
                }
                if (!response.isSuccessful()) {
                    Logger.debug("getSponsorshipValidateItem.onResponse fail : " + response.code());
                    OfferwallLauncher.showErrorCode(getActivity(), "server: " + response.code());
                } else if (response.body().isResult()) {
                    OfferwallUtils.openOfferwallUrl(getActivity(), response.body().getPageUrl(), unitId,
                            sponsorshipItem.getItemId(), sponsorshipItem.getCreativesId());
                    // The refresh count and the removal change only after a successful validation,
                    // after the page URL has been handed to openOfferwallUrl.
                    AdvancedOfferwallActivity.incrementRefreshCount();
                    AdvancedOfferwallActivity.setRemovedSponsorship(sponsorshipItem);
                } else {
                    OfferwallLauncher.showMessageDialog(response.body().getClientTitle(),
                            response.body().getClientMessage()).show(getActivity().getFragmentManager(), "");
                }
            }

            @Override
            public void onFailure(Executor<SponsorshipValidateItem> executor, Throwable t) {
                Logger.debug("getSponsorshipValidateItem.onFailure : " + t);
                OfferwallLauncher.showNetworkError(getActivity());
            }
        });
    }

    /**
     * Sponsorship items go through requestSponsorshipJoin instead. Other items ask for landing
     * info by campaign key, group id, encoded full user id and network. A positive result opens
     * the action URL, marks the item removed and, for CPI, finishes the activity and asks for a
     * return to the history view. A refusal shows the server message, and at status 0 or 1 it can
     * swap in a replacement campaign.
     */
    public void requestLandingInfo() {
        
        if (item == null) {
            return;
        }

        if (item.getSponsorshipItem() != null) {
            requestSponsorshipJoin(item.getSponsorshipItem());
            return;
        }
        
        Executor<OfferwallLandingInfo> executor =
                SessionManager.getApiService().requestJoin(
                        item.getCampaignKey(), item.getGroupId(),
                        AdiscopeCore.getInstance().getEncodedFullUserId(unitId),
                        item.getNetwork());
        
        SessionManager.getInstance().executeWithSession(executor, new Callback<OfferwallLandingInfo>() {
            @Override
            public void onResponse(Executor<OfferwallLandingInfo> executor, Response<OfferwallLandingInfo> response) {

                if (getActivity() == null) {
                    return;
                }

                if (response.isSuccessful()) {

                    final OfferwallLandingInfo landingInfo = response.body();

                    if (landingInfo.isResult()) {

                        // URL 열기에 실패했고 상태가 0이 아니면 에러 코드 103을 표시
                        if (!Utils.openUrl(getActivity(), landingInfo.getActionUrl())) {

                            if (processingStatus != 0) {
                                OfferwallLauncher.showErrorCode(getActivity(), "103");
                                return;
                            }
                        }

                        // Reached after the action URL is opened or, at status 0, after a failed
                        // open; the item leaves the list in both cases.
                        AdvancedOfferwallActivity.incrementRefreshCount();
                        AdvancedOfferwallActivity.setRemovedItem(item);

                        if (AdType.isOfferwallCPI(item.getAdType())) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                            AdvancedOfferwallActivity.setReturnToHistory();
                        }

                    } else {
                        // isCampaignRemove true인 경우 item을 제거한다
                        OfferwallItem refreshItem = landingInfo.getRefreshCampaign();

                        // Removal happens only when the server asks for it; code 6100 uses the
                        // flagged removal and every other code the plain one.
                        if (landingInfo.isCampaignRemove()) {
                            if (landingInfo.getCode() == 6100) {
                                AdvancedOfferwallActivity.setRemovedItemWithFlag(item, true);
                            } else {
                                AdvancedOfferwallActivity.setRemovedItem(item);
                            }
                        }

                        MessageDialog messageDialog = OfferwallLauncher.showMessageDialog (
                                landingInfo.getClientTitle(), landingInfo.getClientMessage());

                        // 상태 0, 1에서는 확인 시 교체 캠페인으로 갱신한 뒤 refreshActionUrl을 연다
                        if (processingStatus == 0
                                || processingStatus == 1) {

                            // At status 0 or 1 the refresh count rises as soon as the refusal
                            // arrives, before the user answers the dialog.
                            AdvancedOfferwallActivity.incrementRefreshCount();

                            messageDialog.setCancelable(false);
                            messageDialog.setDialogListener(new DialogListener() {
                                @Override
                                public void onConfirm(DialogFragment dialog) {

                                    if (getActivity() == null) {
                                        return;
                                    }

                                    // Without a replacement campaign, confirming leaves the screen
                                    // and the list unchanged.
                                    if (refreshItem == null) {
                                        return;
                                    }

                                    // Called before item is reassigned, so the activity gets both
                                    // the old and the new item.
                                    AdvancedOfferwallActivity.setReplacedItem(item, refreshItem);

                                    item = refreshItem;
                                    bindItemData();

                                    // The refresh action URL comes from this response, not from
                                    // refreshItem. It is posted through the item layout with a 100
                                    // ms delay, so it runs on the UI thread after the rebind.
                                    layoutOfferwallItem.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.openUrl(getActivity(), landingInfo.getRefreshActionUrl());

                                        }
                                    }, 100);
                                }

                                @Override
                                public void onCancel(DialogFragment dialog) {
                                }

                            });
                        }

                        // Shown for every refusal; at statuses 2 to 5 no listener is set here, so
                        // confirming does not replace the item.
                        messageDialog.show(getActivity().getFragmentManager(), "");
                    }
                } else {
                    // Non-2xx responses show "server: " plus the HTTP status, as requestComplete
                    // does.
                    Logger.debug("getLandingInfo.onResponse fail : " + response.code());
                    OfferwallLauncher.showErrorCode(getActivity(), "server: " + response.code());
                }
            }
            
            @Override
            public void onFailure(Executor<OfferwallLandingInfo> executor, Throwable t) {
                Logger.debug("getLandingInfo.onFailure : " + t);
                OfferwallLauncher.showNetworkError(getActivity());
            }
        });
    }
}
