/*
 * Downloads an image for a recycled list row and shows it only if the row still shows the same
 * item and URL. The constructor records the holder's position. When the download ends,
 * onPostExecute runs applyResult on the main thread, which first caches the bytes and then checks
 * position and tag before decoding.
 */
package com.fendabex.adiscope.core.offerwall.adv.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;
import com.fendabex.adiscope.core.offerwall.adv.holder.ItemHolder;

public class CachedImageDownloadTask extends FileDownloadTask {
    ImageView imageView;
    int itemIndex;
    ItemHolder holder;

    public CachedImageDownloadTask(ImageView p_imageView, String p_url, ItemHolder p_holder) {
        super(p_url);
        this.imageView = p_imageView;
        this.holder = p_holder;
        this.itemIndex = p_holder.position;
    }

    protected void applyResult(byte[] result) {
        super.onPostExecute(result);

        if (result != null) {
            // Cached before the position check, so a row later rebound to this item finds the
            // bytes without downloading again.
            AdvancedOfferwallActivity.imageCache.put(url, result);
        }

        // the holder was rebound to another item while downloading
        if (itemIndex != holder.position) {
            return;
        }

        if (result != null) {
            try {
                Bitmap bm = BitmapFactory.decodeByteArray(result, 0, result.length);
                // loadImage sets the tag to the URL before starting the task, and a newer
                // loadImage on the same view changes it, so a stale result is dropped; a null tag
                // throws here and is swallowed below.
                if (((String) imageView.getTag()).equals(url)) {
                    imageView.setImageBitmap(bm);

                    if (imageView.getParent() != null) {
                        if (imageView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) imageView.getParent()).invalidate();
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    protected void onPostExecute(byte[] result) {
        applyResult(result);
    }
}
