/*
 * Answers connectivity questions from the ConnectivityManager's active network. Both checks count
 * a network only when it is connected, not merely connecting.
 */
package com.beltetix.app.exercise.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态的公共函数。
 */
public class NetworkUtils {

    /**
     * 当前是否有已连接的网络。
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 当前连接的网络是否为 Wi-Fi。
     */
    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Mobile data and any other connected type answer false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; both public checks then answer false.
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }
}
