/*
 * Activity that shows one fragment inside layout_content, chosen from the EXTRA_SCREEN intent
 * extra: the inquiry form when it equals SCREEN_INQUIRY, otherwise the detail screen. The close
 * icon finishes the activity. setTitle also writes into the layout's own title view, so a fragment
 * calling getActivity().setTitle fills the visible title bar.
 */
package com.fendabex.adiscope.core.offerwall.adv.act;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fendabex.adiscope.core.offerwall.adv.list.DetailFragment;
import com.fendabex.adiscope.core.offerwall.adv.list.InquiryFragment;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallLauncher;
import com.fendabex.adiscope.core.support.v4.app.Fragment;
import com.fendabex.adiscope.core.support.v4.app.FragmentActivity;
import com.fendabex.adiscope.util.ResId;

/**
 * Host of the offer detail screen and the inquiry form, with a title bar and a close button. The
 * fragments read their data from this activity's intent.
 */
public class CommonActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any findViewById, since the close icon, the title view and the fragment
        // container all live in this layout.
        setContentView(ResId.getLayoutId(this, "nps_activity_common"));
        findViewById(ResId.getId(this, "iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A recreated activity gets its fragment back from the framework.
        if (savedInstanceState == null) {
            // equals is called on the constant, so a missing extra (null) does not throw; it falls
            // through to the detail screen, like any other value.
            Fragment fragment = OfferwallLauncher.SCREEN_INQUIRY.equals(getIntent().getStringExtra(OfferwallLauncher.EXTRA_SCREEN))
                    ? InquiryFragment.newInstance()
                    : DetailFragment.newInstance();
            // commitAllowingStateLoss lets the add go through even after state has been saved; in
            // that case the added fragment is not in the saved state.
            getSupportFragmentManager().beginTransaction()
                    .add(ResId.getId(this, "layout_content"), fragment, null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Writes the title into the title bar's tv_activity_title.
     */
    @Override
    public void setTitle(CharSequence title) {
        // The base call keeps the window title in step, and the next line mirrors the text into
        // the custom bar.
        super.setTitle(title);
        ((TextView) findViewById(ResId.getId(this, "tv_activity_title"))).setText(title);
    }
}
