/*
 * Downloads an image for a view that has no list holder, stores the bytes in the activity's image
 * cache and sets the decoded bitmap when onPostExecute calls applyResult on the main thread.
 * Unlike CachedImageDownloadTask, it checks neither the row position nor the view's tag, so the
 * last download to finish decides the image.
 */
package com.fendabex.adiscope.core.offerwall.adv.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;

public class ImageDownloadTask extends FileDownloadTask {
    ImageView imageView;

    public ImageDownloadTask(ImageView p_imageView, String p_url) {
        super(p_url);
        this.imageView = p_imageView;
    }

    protected void applyResult(byte[] result) {
        super.onPostExecute(result);

        if (result != null) {
            AdvancedOfferwallActivity.imageCache.put(url, result);
        }

        if (result != null) {
            try {
                Bitmap bm = BitmapFactory.decodeByteArray(result, 0, result.length);
                imageView.setImageBitmap(bm);

                if (imageView.getParent() != null) {
                    if (imageView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) imageView.getParent()).invalidate();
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
