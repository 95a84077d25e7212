/*
 * Builds the form in onActivityCreated. It reads the two campaign lists from the host intent into
 * campaigns, shows their titles in a spinner whose positions match campaigns one to one, and wires
 * the send button. send checks the selection, email and text. It then builds the submitInquiry
 * call from the chosen campaign and the typed fields and runs it through the session manager. The
 * callback closes the host on success and otherwise shows an error, leaving the form open.
 */
package com.fendabex.adiscope.core.offerwall.adv.list;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.model.adv.CampaignDone;
import com.fendabex.adiscope.core.network.SessionManager;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallLauncher;
import com.fendabex.adiscope.core.offerwall.adv.widget.SafeClickListener;
import com.fendabex.adiscope.core.support.v4.app.Fragment;
import com.fendabex.adiscope.util.ResId;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Inquiry form: the user picks one of the attended or done campaigns passed in the host activity's
 * intent, fills in name, email, phone and text, and sends it to the server.
 */
public class InquiryFragment extends Fragment {

    /**
     * Same order as the spinner's titles, so a selected spinner position indexes this list
     * directly. It is final and is only appended to in onActivityCreated.
     */
    private final List<CampaignDone> campaigns = new ArrayList<>();
    private Spinner campaignSpinner;
    private EditText nameEdit;
    private EditText emailEdit;
    private EditText phoneEdit;
    private EditText contentEdit;

    public static InquiryFragment newInstance() {
        return new InquiryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager adds the returned view to container itself.
        return inflater.inflate(ResId.getLayoutId(getActivity(), "nps_fragment_inquiry"), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With CommonActivity as host, its setTitle override also writes this text into the custom
        // title bar.
        getActivity().setTitle(getString(ResId.getStringId(getActivity(), "nps_offerwall_inquiry_title")));

        // Attended campaigns first, then done ones, as the launcher passed them.
        List<CampaignDone> attended = (List<CampaignDone>) getActivity().getIntent().getSerializableExtra(OfferwallLauncher.EXTRA_ATTENDED_LIST);
        // Unchecked casts of the serializable extras. Either list may be missing; a null list is
        // skipped, so the spinner can end up empty.
        List<CampaignDone> done = (List<CampaignDone>) getActivity().getIntent().getSerializableExtra(OfferwallLauncher.EXTRA_DONE_LIST);
        if (attended != null) campaigns.addAll(attended);
        if (done != null) campaigns.addAll(done);
        List<String> titles = new ArrayList<>();
        for (CampaignDone campaign : campaigns) {
            titles.add(campaign.getTitle());
        }

        // Not null here, because onCreateView has already returned the inflated view by the time
        // onActivityCreated runs.
        View view = getView();
        campaignSpinner = view.findViewById(ResId.getId(getActivity(), "nps_sp_campaign"));
        nameEdit = view.findViewById(ResId.getId(getActivity(), "nps_et_name"));
        emailEdit = view.findViewById(ResId.getId(getActivity(), "nps_et_email"));
        phoneEdit = view.findViewById(ResId.getId(getActivity(), "nps_et_phone"));
        contentEdit = view.findViewById(ResId.getId(getActivity(), "nps_et_content"));
        // The titles were built in the same loop order as campaigns, which keeps spinner positions
        // and list indexes aligned.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        campaignSpinner.setAdapter(adapter);

        // Clicks reach send only through onSingleClick.
        view.findViewById(ResId.getId(getActivity(), "nps_btn_send")).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSingleClick(View v) {
                send();
            }
        });
    }

    /**
     * A campaign, an email and a text are needed to send. On success the screen closes; on failure
     * it stays so the user can send again.
     */
    private void send() {
        // With an empty spinner this is AdapterView.INVALID_POSITION (-1), which the position < 0
        // check catches before campaigns.get.
        int position = campaignSpinner.getSelectedItemPosition();
        String email = emailEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        // Name and phone are optional: they are only trimmed and may go out empty.
        if (position < 0 || TextUtils.isEmpty(email) || TextUtils.isEmpty(content)) {
            Toast.makeText(getActivity(), ResId.getStringId(getActivity(), "nps_offerwall_inquiry_empty"), Toast.LENGTH_SHORT).show();
            return;
        }
        CampaignDone campaign = campaigns.get(position);

        // Arguments are positional. Attend time and group id are sent as decimal text. The
        // sponsorship item id becomes an empty string when the campaign has no sponsorship item.
        // The user id is encoded for the offerwall's static unit id.
        Executor<Void> executor = SessionManager.getApiService().submitInquiry(
                campaign.getCampaignKey(),
                campaign.getTitle(),
                campaign.getNetwork(),
                nameEdit.getText().toString().trim(),
                content,
                email,
                AdiscopeCore.getInstance().getEncodedFullUserId(AdvancedOfferwallActivity.getUnitId()),
                "",
                phoneEdit.getText().toString().trim(),
                String.valueOf(campaign.getAttendTime()),
                String.valueOf(campaign.getGroupId()),
                campaign.getSponsorshipItem() != null ? String.valueOf(campaign.getSponsorshipItem().getItemId()) : "",
                campaign.getAdiscopeTraceId(),
                "");

        SessionManager.getInstance().executeWithSession(executor, new Callback<Void>() {
            @Override
            public void onResponse(Executor<Void> executor, Response<Void> response) {
                // The answer can arrive after the fragment has left its activity; getActivity() is
                // then null and nothing is shown.
                if (getActivity() == null) return;

                if (response.isSuccessful()) {
                    Toast.makeText(getActivity(), ResId.getStringId(getActivity(), "nps_offerwall_inquiry_sent"), Toast.LENGTH_SHORT).show();
                    // Finishing the host closes the whole form, since CommonActivity holds only
                    // this fragment.
                    getActivity().finish();
                } else {
                    // The response code goes out as text; for example, a 500 answer shows "server:
                    // 500".
                    OfferwallLauncher.showErrorCode(getActivity(), "server: " + response.code());
                }
            }

            @Override
            public void onFailure(Executor<Void> executor, Throwable t) {
                // Transport failures, as opposed to non-success answers, show the network error
                // instead.
                OfferwallLauncher.showNetworkError(getActivity());
            }
        });
    }
}
