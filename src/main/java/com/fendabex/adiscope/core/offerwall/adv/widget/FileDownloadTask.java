/*
 * Fetches the whole body at a URL as a byte array on an AsyncTask worker thread and returns null
 * on any failure. The image download tasks subclass it and handle the bytes in onPostExecute.
 */
package com.fendabex.adiscope.core.offerwall.adv.widget;

import android.os.AsyncTask;

import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.util.DesignUtil;

import java.io.InputStream;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<Void, Void, byte[]> {
    public String url;

    public FileDownloadTask(String p_url) {
        this.url = p_url;
    }

    protected byte[] downloadBytes(Void... params) {
        try {
            URL fileUrl = new URL(url);
            InputStream is = fileUrl.openConnection().getInputStream();

            // Closed even when the read fails partway.
            try {
                return DesignUtil.inputStreamToByteArray(is);
            } finally {
                is.close();
            }
        } catch (Throwable e) {
            // Malformed URLs and connection or read errors all end here, so callers get null
            // instead of an exception.
            Logger.d("FileDownloadTask error. url : " + url + ", error : " + e);
        }

        return null;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        return downloadBytes(params);
    }
}
