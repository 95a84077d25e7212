/*
 * A menu tab that inflates its layout into itself, tints its underline with the theme's main
 * colour, and toggles between a selected look (theme-coloured title, visible underline) and an
 * unselected one. Callers read and change the state with getCheck and setCheck, and set the label
 * with setTitle.
 */
package com.fendabex.adiscope.core.offerwall.adv.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendabex.adiscope.util.ResId;

public class GnbItemView extends FrameLayout {
    /**
     * Starts true so that setCheck(false) in initState passes the change check and applies the
     * unselected look.
     */
    private boolean checked = true;
    private TextView titleView;
    private View bottomLine;

    public GnbItemView(Context context) {
        super(context);
        // setWidget must run before initState, because setCheck uses titleView and bottomLine,
        // which are null until the layout is inflated.
        setWidget(context);
        initState();
    }

    private void initState() {
        setCheck(false);
    }

    private void setWidget(Context context) {
        View view = LayoutInflater.from(context).inflate(ResId.getLayoutId(context, "nps_layout_submenu"), this);
        titleView = view.findViewById(ResId.getId(context, "tv_title"));

        bottomLine = view.findViewById(ResId.getId(context, "iv_bottom_line"));
        // The underline colour is set only here, so a later theme change reaches it only in a
        // newly built view.
        bottomLine.setBackgroundColor(OfferwallResourceUtils.getThemeColor(context));
    }

    public boolean getCheck() {
        return checked;
    }

    public void setCheck(boolean check) {
        // Calls with the current state do nothing; checked is updated only after the views.
        if (checked != check) {
            if (check) {
                titleView.setTextColor(OfferwallResourceUtils.getThemeColor(getContext()));
                bottomLine.setVisibility(View.VISIBLE);
            } else {
                titleView.setTextColor(OfferwallResourceUtils.getColor(getContext(), "_unselect_color"));
                // INVISIBLE rather than GONE keeps the line's space, so the height does not change
                // between states.
                bottomLine.setVisibility(View.INVISIBLE);
            }
            checked = check;
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
