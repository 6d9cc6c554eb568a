/*
 * Static helpers for an Android question-bank app: pixel conversion, duration formatting,
 * phone-number checks, device and version info, URL and market launching, and dialogs for VIP
 * upgrade, rating and question-bank updates. Several methods share the private "user"
 * SharedPreferences file, which holds the user type, the expiry flag, the mobile number and a
 * rating countdown. refreshVipStatus writes the expiry flag that hasVipAccess reads, so calling
 * refresh first makes the access check reflect the server. DataContext queries looked up by id
 * supply both the VIP expiry data and the local question-bank version.
 */
package com.beltetix.app.exercise.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.beltetix.app.exercise.activity.HomePageActivity;
import com.beltetix.app.exercise.activity.ProductPriceActivity;
import com.beltetix.app.exercise.download.UpdateDbActivity;
import com.beltetix.app.exercise.download.UpdateOSSDbActivity;
import com.beltetix.kmf.android.core.context.CoreContext;
import com.beltetix.kmf.android.core.util.DateUtil;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 应用所用到的一些公共函数。
 */
public class AppUtils {

    /**
     * Multiplies by screen density and adds 0.5 before truncating, which rounds positive results
     * to the nearest pixel: at density 2.0, 10.3dp gives 20.6 + 0.5 = 21.1, so 21.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Same rounding as dp2px, but uses scaledDensity so the user's font-size setting is included.
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Formats whole seconds as mm:ss below one hour and hh:mm:ss from one hour on, zero-padding
     * each part below ten: 5 gives "00:05" and 75 gives "01:15".
     */
    public static String formatDuration(int timelength) {
        if (timelength < 10) {//个位数
            return ("00:0" + timelength);
        } else if (timelength < 60) {
            return ("00:" + timelength);
        } else if (timelength < 3600) {
            int minute = timelength / 60;
            int second = timelength - 60 * minute;
            if (minute < 10) {
                if (second < 10) {
                    return ("0" + minute + ":0" + second);
                } else {
                    return ("0" + minute + ":" + second);
                }
            } else {
                if (second < 10) {
                    return (minute + ":0" + second);
                } else {
                    return (minute + ":" + second);
                }
            }
        } else {
            // Example 3725: hour = 1, resttime = 125, minute = 2, second = 5, giving "01:02:05";
            // hours of 100 or more print all their digits.
            int hour = timelength / 3600;
            int resttime = timelength - 3600 * hour;
            int minute = resttime / 60;
            int second = resttime - 60 * minute;
            if (hour < 10) {
                if (minute < 10) {
                    if (second < 10) {
                        return ("0" + hour + ":0" + minute + ":0" + second);
                    } else {
                        return ("0" + hour + ":0" + minute + ":" + second);
                    }
                } else {
                    if (second < 10) {
                        return ("0" + hour + ":" + minute + ":0" + second);
                    } else {
                        return ("0" + hour + ":" + minute + ":" + second);
                    }
                }
            } else {
                if (minute < 10) {
                    if (second < 10) {
                        return (hour + ":0" + minute + ":0" + second);
                    } else {
                        return (hour + ":0" + minute + ":" + second);
                    }
                } else {
                    if (second < 10) {
                        return (hour + ":" + minute + ":0" + second);
                    } else {
                        return (hour + ":" + minute + ":" + second);
                    }
                }
            }
        }
    }

    /**
     * Rejects any length other than 11 before running the patterns, then tries four prefix groups
     * in turn and returns true on the first full match.
     */
    public static boolean isPhoneNumber(String phone) {
        // A null phone throws here, because length() is called without a check.
        if (phone.length() != 11) {
            return false;
        }
        Pattern p = Pattern.compile("^((13[4-9])|(147)|(15[0-2,7-9])|(178)|(18[2-4,7-8]))\\d{8}|(1705)\\d{7}$");
        Matcher m = p.matcher(phone);
        if (m.matches()) {
            return true;
        }
        p = Pattern.compile("^((13[0-2])|(145)|(146)|(198)|(17[5-6])|(15[5-6])|(176)|(18[5,6]))\\d{8}|(1709)\\d{7}$");
        m = p.matcher(phone);
        if (m.matches()) {
            return true;
        }
        p = Pattern.compile("^((133)|(153)|(166)|(161)|(144)|(162)|(163)|(164)|(177)|(173)|(172)|(171)|(174)|(18[0,1,9])|(149)|(199))\\d{8}$");
        m = p.matcher(phone);
        if (m.matches()) {
            return true;
        }
        p = Pattern.compile("^((170))\\d{8}|(1718)|(1719)\\d{7}$");
        m = p.matcher(phone);
        if (m.matches()) {
            return true;
        }
        return false;
    }

    public static String getSecretKey() {
        return "YOUR_SECRET_KEY";
    }

    public static String createTimestampToken() throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The plain text is a fixed prefix plus the current time to the second, so the token
        // changes every second.
        String key = "joss" + DateUtil.getDateTime("yyyyMMddHHmmss");
        // Passes that text and the getSecretKey value to DesCodec.encrypt and returns its result
        // unchanged; any of the declared crypto exceptions propagate to the caller.
        String result = DesCodec.encrypt(key, getSecretKey());
        return result;
    }

    @SuppressLint("MissingPermission")
    public static String getDeviceUuid(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null id into the text "null", so the hashCode calls below
        // cannot throw on missing values.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The most significant 64 bits come from the Android ID hash, and the least significant
        // from the device-id hash shifted left 32 bits, ORed with the SIM serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    public static String getImageBaseUrl() {
        // Reads "imageBaseUrl" from the "coreConfig" bean's Map; if that key is absent, get
        // returns null and toString throws.
        return ((Map) CoreContext.getBean("coreConfig").getInstance()).get("imageBaseUrl").toString();
    }

    /**
     * Grants access either to a type "2" user whose expiry flag is "0" or to everyone when
     * HomePageActivity.isFree is 1; with no stored values the defaults "0" and "1" deny access.
     */
    public static boolean hasVipAccess(Context context) {
        boolean has = false;
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String uType = preferences.getString("com.beltetix.app.exercise.activity.User_type", "0");
        String uIsexpire = preferences.getString("com.beltetix.app.exercise.activity.User_isexpire", "1");
        if ("2".equals(uType) && "0".equals(uIsexpire)) {
            return true;
        }
        if (HomePageActivity.isFree == 1) {
            return true;
        }
        return has;
    }

    /**
     * Only type "2" users are queried; the query sends the stored mobile, which may be empty.
     */
    public static void refreshVipStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String userType = preferences.getString("com.beltetix.app.exercise.activity.User_type", "0");
        String userMobile = preferences.getString("com.beltetix.app.exercise.activity.User_mobile", "");
        if ("2".equals(userType)) {
            DaoResult data = DataContext.getContext().doBexById("user_expire_query", "mobile=" + userMobile);
            // Stored values change only when the query returns exactly one row; zero or several
            // rows leave the old flags in place.
            if (data.getItems().size() == 1) {
                Map<String, String> map = data.getItems().get(0);
                String vipvalidtime = map.get("vipvalidtime");
                String isexpire = map.get("is_expire");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("com.beltetix.app.exercise.activity.User_isexpire", isexpire);
                editor.putString("com.beltetix.app.exercise.activity.User_vipvalidtime", vipvalidtime);
                editor.commit();
            }
        }
    }


    /**
     * Chooses the first message by stored user type: "0" or any unknown type means not logged in,
     * "1" means no question bank, "2" means expired VIP.
     */
    public static void showUpgradeDialog(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        final String userType = sharedPreferences.getString("com.beltetix.app.exercise.activity.User_type", "0");
        String message_1 = "您未登录，前往【个人中心】进行登录";
        if ("1".equals(userType)) {
            message_1 = "您尚未开通题库，前往【个人中心】进行授权";
        } else if ("2".equals(userType)) {
            message_1 = "您的VIP用户已过期，前往【个人中心】进行授权";
        }
        String message_2 = "授权VIP用户，可以无限制使用APP的所有功能, 独享APP里所有的题目和内容！";
        DialogUtil.showConfirmDialog(context, message_1, message_2,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A not-logged-in user is sent to HomePageActivity with CLEAR_TOP, and
                        // types "1" and "2" go to ProductPriceActivity; any other type closes the
                        // dialog without navigating.
                        if ("0".equals(userType)) {
                            Intent intent = new Intent(context, HomePageActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        } else if ("1".equals(userType) || "2".equals(userType)) {
                            Intent intent = new Intent(context, ProductPriceActivity.class);
                            intent.putExtra("param", (Serializable) null);
                            context.startActivity(intent);
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Replaces a fixed list of tags and entities with plain-text equivalents, in order; tags not
     * on the list stay in the text.
     */
    public static String convertHtmlToText(String data) {
        // Replaces the two-character sequence backslash-n, not a real newline, with a newline.
        data = data.replace("\\n", "\n");
        data = data.replace("\t", " ");
        data = data.replace("</p>", "\n");
        data = data.replace("<p>", "");
        data = data.replace("&nbsp;", " ");
        data = data.replace("&rdquo;", "\"");
        data = data.replace("&ldquo;", "\"");
        data = data.replace("&lsquo;", "\'");
        data = data.replace("&rsquo;", "\'");
        data = data.replace("<br />", "\n");
        data = data.replace("<center>", "");
        data = data.replace("</center>", "");
        data = data.replace("<2R/>", "\n");
        data = data.replace("<sup>", "");
        // A closing sup becomes a caret while the opening tag is dropped, so "x<sup>2</sup>"
        // becomes "x2^".
        data = data.replace("</sup>", "^");
        // Entities for angle brackets are decoded after the tag replacements, so "&lt;p&gt;" ends
        // as "<p>" and is not stripped.
        data = data.replace("&lt;", "<");
        data = data.replace("&gt;", ">");
        data = data.replace("&rarr;", "→");
        return data;
    }

    public static int getDefaultCount() {
        return 10;
    }

    public static int getVersionCode(Context ctx) {
        // 10000 is returned when the package lookup fails.
        int versionCode = 10000;
        try {
            // ---get the package info---
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionCode;
    }

    /**
     * Returns an empty string if the package lookup throws.
     */
    public static String getVersionName(Context cxt) {
        try {
            PackageManager packageManager = cxt.getApplicationContext()
                    .getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    cxt.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Starts the view intent with no resolve check, so startActivity throws
     * ActivityNotFoundException when no app can open the URL.
     */
    public static void openUrl(String url, Context cxt) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        cxt.startActivity(intent);
    }

    public static void openUrlWithChooser(Context cxt, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // Shows a chooser only when some activity can handle the URL, and otherwise a toast asking
        // the user to download a browser.
        if (intent.resolveActivity(cxt.getPackageManager()) != null) {
            intent.resolveActivity(cxt.getPackageManager());
            cxt.startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            Toast.makeText(cxt.getApplicationContext(), "请下载浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the running process whose pid equals this process's pid and returns its name, or "" if
     * none matches.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    /**
     * A non-empty pkg limits the market intent to that app; NEW_TASK lets the call work from a
     * non-activity context, and any launch failure is only printed.
     */
    public static void openAppMarket(String id, String pkg, Context context) {
        try {
            Uri uri = Uri.parse("market://details?id=" + id);
            Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
            if (!"".equals(pkg) && pkg != null) {
                goMarket.setPackage(pkg);
            }
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goMarket);
        } catch (Exception el) {
            el.printStackTrace();
        }
    }

    /**
     * Implements a countdown stored under zxRateTimes: it starts at 3, each call subtracts one,
     * and the call that finds 0 shows the dialog and stores -1 so later calls do nothing.
     */
    public static void showRateDialog(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);

        int rateTimes = sharedPreferences.getInt("com.beltetix.app.exercise.fragment.zxRateTimes", 3);
        if (rateTimes > 0) {
            rateTimes = rateTimes - 1;
        } else if (rateTimes == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("评价").setMessage("亲，拜托给个五星好评吧，真心谢谢啦~")
                    .setIcon(R.drawable.rateapp)
                    .setCancelable(false)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // Cancel stores 1, so the following call lowers it to 0 and the call
                            // after that shows the dialog again. This click runs after the -1
                            // below is already committed, so it replaces that -1.
                            editor.putInt("com.beltetix.app.exercise.fragment.zxRateTimes", 1);
                            editor.commit();
                        }
                    })
                    .setPositiveButton("去评价", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the current process name as the market id, with no package
                            // restriction.
                            String pacname = getProcessName(context);
                            openAppMarket(pacname, "", context);
                        }
                    })
                    .show();
            rateTimes = -1;
        }

        // Also runs when the stored value is negative, rewriting it unchanged.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.zxRateTimes", rateTimes);
        editor.commit();
    }

    public static void checkDbUpdate(final AppCompatActivity context, String dbVersion, final String remark, final int dbFlag, final String dbUrl, final String dbObjectid, final int isManual) {
        // The local version is the "dbdate" param_value; it stays "0" unless the query flag is 1
        // and exactly one row comes back.
        DaoResult result1 = DataContext.getContext().doBexById("system_param_query", "param_name=dbdate");
        String localdbver = "0";
        if (result1.getFlag() == 1 && result1.getItems().size() == 1) {
            Map<String, String> map = result1.getItems().get(0);
            String param_value = map.get("param_value");
            localdbver = param_value;
        }
        String web_db_version = "0";
        if (dbVersion == null || "".equals(dbVersion)) {
            web_db_version = "0";
        } else {
            web_db_version = dbVersion;
        }
        // Both versions must be numeric strings, or parseInt throws NumberFormatException; a null
        // or empty server version counts as 0.
        int webdbver = Integer.parseInt(web_db_version);
        int localdbverint = Integer.parseInt(localdbver);
        // A dialog appears only when the server version is strictly greater: local 5 and server 7
        // offer a download, while equal versions do not.
        if (webdbver > localdbverint) {
            DialogUtil.showConfirmDialog(context, "题库更新", "题库有更新，是否需要下载", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Map<String, String> mapDb = new HashMap<String, String>();
                    mapDb.put("dbRemark", remark);
                    mapDb.put("dbUrl", dbUrl);
                    mapDb.put("dbObjectid", dbObjectid);
                    // dbFlag 1 opens UpdateOSSDbActivity and any other value opens
                    // UpdateDbActivity, both given the remark, URL and object id as the "param"
                    // map.
                    if (dbFlag == 1) {
                        Intent intent = new Intent(context, UpdateOSSDbActivity.class);
                        intent.putExtra("param", (Serializable) mapDb);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    } else {
                        Intent intent = new Intent(context, UpdateDbActivity.class);
                        intent.putExtra("param", (Serializable) mapDb);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            // When the bank is current, only a manual check (isManual 1) shows the toast, so
            // automatic checks stay silent.
            if (isManual == 1) {
                Toast.makeText(context, "您使用的已是最新题库", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
