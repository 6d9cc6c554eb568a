/*
 * Offers an app update only when the stored version code is higher than the running one. The
 * positive button dismisses the dialog and opens the download URL through AppUtils.openUrl, while
 * the negative button only dismisses it.
 */
package com.beltetix.app.exercise.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.beltetix.app.exercise.util.AppUtils;

/**
 * 更新提示窗
 */
public class UpdateDialog {
    //更新入口
    /**
     * @param curCode  app当前版本号
     * @param dbCode   信息库中最新版本号
     * @param dbVer    信息库中最新版本名称
     * @param dbMsg    更新信息描述
     * @param dbUrl    新版本下载地址
     * @param activity 上下文
     */

    public static void showIfNewer(int curCode, int dbCode, String dbVer, String dbMsg, String dbUrl, Context activity) {
        // The inequality is already implied by the less-than check: curCode 5 with dbCode 6 shows
        // the dialog, while 6 with 6 or 6 with 4 shows nothing.
        if (dbCode != curCode && curCode < dbCode) { //有新版本
            showUpdateDialog(dbVer, dbMsg, dbUrl, activity);
        }
    }

    /**
     * 提示更新对话框
     *
     * @param dbVer
     * @param dbMsg
     * @param dbUrl
     * @param activity
     */
    public static void showUpdateDialog(String dbVer, String dbMsg, final String dbUrl, final Context activity) {
        // Both URL and context are final because the anonymous click listener captures them; a
        // null dbVer would show in the title as "null" through string concatenation.
        new AlertDialog.Builder(activity)
                .setTitle("版本更新 v" + dbVer)
                .setMessage(dbMsg)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppUtils.openUrl(dbUrl, activity);
                    }
                })
                .setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

}
