/*
 * Drops a click that comes within 1000 ms of the previous one and passes the rest to
 * onSingleClick. onClick is final, so subclasses cannot skip the check.
 */
package com.fendabex.adiscope.core.offerwall.adv.widget;

import android.os.SystemClock;
import android.view.View;

public abstract class SafeClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    public abstract void onSingleClick(View view);

    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - lastClickTime;
        lastClickTime = currentClickTime;

        //
        // 중복 클릭 방지 시간 설정
        //
        if (elapsedTime <= 1000) {
            return;
        }

        onSingleClick(v);
    }
}
