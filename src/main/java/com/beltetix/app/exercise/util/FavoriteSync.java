/*
 * Replaces one side's favourite and wrong-answer rows with the other side's, in either direction.
 * Each entry point first resolves the stored mobile behind a VIP check and then fetches the cloud
 * list. If either step fails, it stops before changing anything, and a dialog has already told the
 * user. Rows travel through copy, and each run ends with a toast counting the adds that reported
 * flag 1.
 */
package com.beltetix.app.exercise.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收藏和错题记录在本机与云端之间的同步，只对未过期且已登录手机号的 VIP 用户开放。
 */
public class FavoriteSync {

    /**
     * Columns carried between the two stores; copy drops any other column of a source row.
     */
    private static final String[] FIELDS = {"test_id", "type", "book_id", "test_type", "chapter_id", "time"};

    /**
     * 用本机的收藏和错题覆盖云端记录。
     */
    public static void uploadFavorites(Context context) {
        String mobile = getVipMobile(context);
        if (mobile == null) {
            return;
        }
        List<Map> cloudRows = listCloud(context, mobile);
        if (cloudRows == null) {
            return;
        }
        // Every cloud row for this mobile is deleted first, keyed by test_id and type, so the
        // cloud ends up holding only the local rows added below.
        for (Map row : cloudRows) {
            Map<String, String> del = new HashMap<String, String>();
            del.put("test_id", "" + row.get("test_id"));
            del.put("type", "" + row.get("type"));
            del.put("mobile", mobile);
            DataContext.getContext().doBexById("user_favorite_del", del);
        }
        int n = 0;
        // Local rows are fetched per type, 1 then 2, through the a parameter; these are the same
        // two values restoreFavorites clears.
        for (int type = 1; type <= 2; type++) {
            List<Map> localRows = DataContext.getContext().doBexById("favorite_list_byType", "dataBaseName=userdb&a=" + type).getItems();
            for (Map row : localRows) {
                Map<String, String> add = copy(row);
                add.put("dataBaseName", "userdb");
                add.put("mobile", mobile);
                if (DataContext.getContext().doBexById("user_favorite_add", add).getFlag() == 1) {
                    n++;
                }
            }
        }
        DialogUtil.showToast(context, "已同步" + n + "条记录到云端");
    }

    /**
     * 用云端的收藏和错题覆盖本机记录。
     */
    public static void restoreFavorites(Context context) {
        String mobile = getVipMobile(context);
        if (mobile == null) {
            return;
        }
        List<Map> cloudRows = listCloud(context, mobile);
        if (cloudRows == null) {
            return;
        }
        // Local types 1 and 2 are cleared before the cloud rows are added, so any add that fails
        // leaves that row absent locally.
        DataContext.getContext().doBexById("favorite_del", "dataBaseName=userdb&a=1");
        DataContext.getContext().doBexById("favorite_del", "dataBaseName=userdb&a=2");
        int n = 0;
        for (Map row : cloudRows) {
            Map<String, String> add = copy(row);
            // Each row is added with the type value it had in the cloud.
            add.put("dataBaseName", "userdb");
            if (DataContext.getContext().doBexById("favorite_add", add).getFlag() == 1) {
                n++;
            }
        }
        DialogUtil.showToast(context, "已恢复" + n + "条记录到本机");
    }

    /**
     * 有效 VIP 用户的手机号；没有 VIP 权限或没有手机号时弹出升级提示并返回 null。
     */
    private static String getVipMobile(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String mobile = preferences.getString("com.beltetix.app.exercise.activity.User_mobile", "");
        // The preference default is the empty string, so a user who never logged in fails the
        // length check.
        if (!AppUtils.hasVipAccess(context) || mobile.length() == 0) {
            AppUtils.showUpgradeDialog(context);
            return null;
        }
        return mobile;
    }

    /**
     * 云端记录；查询失败时弹出错误提示并返回 null。
     */
    private static List<Map> listCloud(Context context, String mobile) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        DaoResult result = DataContext.getContext().doBexById("user_favorite_list", params);
        // Any flag other than 1 counts as failure, including the 0 that DataContext returns for
        // its own errors.
        if (result.getFlag() != 1) {
            DialogUtil.showDialog(context, "错误", result.getMessage());
            return null;
        }
        return result.getItems();
    }

    private static Map<String, String> copy(Map row) {
        Map<String, String> map = new HashMap<String, String>();
        for (String field : FIELDS) {
            // Values become text through string concatenation, so numbers from a local query
            // arrive as their decimal text.
            map.put(field, "" + row.get(field));
        }
        return map;
    }
}
