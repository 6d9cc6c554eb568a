/*
 * Wraps AlertDialog.Builder and Toast in one-call helpers. Each dialog is built and shown within
 * the same call, so the context must be one that can host a window, such as an Activity.
 */
package com.beltetix.app.exercise.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * 对话框与提示的公共函数。
 */
public class DialogUtil {

    /**
     * 显示只有一个“确定”按钮的提示对话框，点击后关闭。
     */
    public static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes the dialog; the caller gets no callback when the user
                        // presses it.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 显示确认对话框：“确定”执行 onOk，“取消”执行 onCancel。
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener onOk,
                                         DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", onOk)
                .setNegativeButton("取消", onCancel)
                .show();
    }

    /**
     * 显示短时间的提示。
     */
    public static void showToast(Context context, String message) {
        // Returns at once; LENGTH_SHORT keeps the text on screen only briefly.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
