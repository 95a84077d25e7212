/*
 * Applies the same 1000 ms filter as SafeClickListener to list item clicks before calling
 * onSingleItemClick.
 */
package com.fendabex.adiscope.core.offerwall.adv.widget;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

public abstract class SafeItemClickListener implements AdapterView.OnItemClickListener {
    private long lastItemClickTime = 0;

    public abstract void onSingleItemClick(AdapterView<?> parent, View view, int position, long id);

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - lastItemClickTime;
        // Updated even when a click is dropped. With clicks at 5000, 5600 and 6400 ms only the
        // first runs, because each later one is within 1000 ms of the click before it.
        lastItemClickTime = currentClickTime;

        //
        // 중복 클릭 방지 시간 설정
        //
        if (elapsedTime <= 1000) {
            return;
        }

        onSingleItemClick(parent, view, position, id);
    }
}
