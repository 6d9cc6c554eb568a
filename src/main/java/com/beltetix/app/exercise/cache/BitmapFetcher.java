/*
 * Downloads one image over HTTP GET and decodes it to a Bitmap. Any failure returns null, so
 * callers need only a null check. The stream and the connection are released on every path.
 */
package com.beltetix.app.exercise.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从网络下载图片。
 */
public class BitmapFetcher {

    /**
     * Used for both the connect and the read timeout, in milliseconds, so a stalled server is
     * abandoned after about ten seconds in either phase.
     */
    private static final int TIMEOUT = 10000;

    /**
     * 以 GET 方式下载 url 对应的图片；失败或应答不是 200 时返回 null。
     */
    public static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = connection.getInputStream();
            // decodeStream also returns null when the bytes are not an image it can decode.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
