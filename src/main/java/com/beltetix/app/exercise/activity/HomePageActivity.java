/*
 * Hosts the app's main screen. At start it initialises the core context, reads a native string,
 * and stops with an exit dialog if there is no network. It then loads one configuration row into
 * public static fields and into private fields used for the update prompt. Next it sets up three
 * tab fragments switched by a radio group. Finally it triggers the update, rating, VIP and
 * database update checks. The static fields keep the values from the latest successful load.
 */
package com.beltetix.app.exercise.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

import com.beltetix.app.exercise.fragment.MainFragment;
import com.beltetix.app.exercise.fragment.MoreFragment;
import com.beltetix.app.exercise.fragment.PersonalCenterFragment;
import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.util.NetworkUtils;
import com.beltetix.kmf.android.core.context.CoreContext;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 首面
 */
public class HomePageActivity extends AppCompatActivity {
    private MainFragment mainFragment;
    private PersonalCenterFragment personalCenterFragment;
    private MoreFragment moreFragment;

    /**
     * Filled in onCreate from the native method; it stays empty until then.
     */
    public static String jniString="";

    /**
     * Parsed from the configuration row. When it is 1, the update and rating dialogs are skipped.
     */
    public static int isFree=0;
    private AppCompatActivity activity;
    /**
     * versionCode and updateVersionCode are set from the same server field; only updateVersionCode
     * is passed to the update prompt.
     */
    public static int versionCode = 0;
    private int updateVersionCode = 0;

    private String versionName = "";
    private String updateRemark = "";
    public String updateAddress = "";

    /**
     * Database update settings from the configuration row, passed unchanged to
     * AppUtils.checkDbUpdate. dbDate and dbUpdateType stay null and 0 if no row has ever loaded.
     */
    public static  String dbDate ;
    public static  String dbRemark = "";
    public static  int dbUpdateType ;
    public static  String dbUrl ="";
    public static  String dbObjectId="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        // Runs before the native call and the queries that follow.
        CoreContext.contextInitialize(getBaseContext());
        jniString=getStrFromJNI("HFJ",this);

        // Without a network, the dialog's button ends the process, and onCreate returns before any
        // layout is set.
        if(!NetworkUtils.isNetworkAvailable(HomePageActivity.this)){
            new AlertDialog.Builder(HomePageActivity.this).setTitle("错误").setMessage("当前没有可以使用的网络，请设置网络！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            }).show();
            return;
        }

        DaoResult versionDaoResult = DataContext.getContext().doBexById("recharge_product_list",new HashMap());
        // Fields are filled only when the flag is exactly 1; otherwise they keep their earlier or
        // default values. Each numeric field arrives as a String and is parsed, so a non-numeric
        // value throws here.
        if(versionDaoResult.getFlag()==1){
            Map map = (Map)versionDaoResult.getItems().get(0);
            isFree = Integer.parseInt((String)map.get("isfree2"));
            versionCode = Integer.parseInt((String)map.get("versioncode"));
            updateVersionCode = Integer.parseInt((String)map.get("versioncode"));
            versionName = (String)map.get("versionname");
            updateRemark = (String)map.get("update_remark");
            updateAddress = (String)map.get("update_address");
            // Turns the two-character sequence backslash-n in the server text into a real line
            // break, so a remark written as one line with such sequences shows on several lines.
            updateRemark = updateRemark.replace("\\n","\n");

            dbDate = (String)map.get("db_date");
            dbRemark = (String)map.get("db_remark");
            dbRemark = dbRemark.replace("\\n","\n");
            dbUpdateType = Integer.parseInt((String)map.get("db_updatetype"));
            dbUrl = (String)map.get("db_url");
            dbObjectId= (String)map.get("db_objectid");
        }

        setContentView(R.layout.activity_home_page);

        mainFragment = new MainFragment();
        personalCenterFragment = new PersonalCenterFragment();
        moreFragment = new MoreFragment();

        // 默认选中首页
        Bundle launchBundle = new Bundle();
        // is_launch is true only for this first display; the tab switch below passes false.
        launchBundle.putBoolean("is_launch",true);
        mainFragment.setArguments(launchBundle);
        // Only the first fragment is added here; the other two are attached later by replace.
        getSupportFragmentManager().beginTransaction().add(R.id.frag_home, mainFragment, "主页").commit();

        RadioGroup uiButtonsGroup = (RadioGroup)findViewById(R.id.ui_btn_group);
        uiButtonsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                switch (checkedId) {
                    case R.id.main_btn: {
                        // isAdded prevents replacing a fragment that is already on screen. In that
                        // case the transaction is still committed, but it is empty.
                        if (!mainFragment.isAdded()) {
                            Bundle launchBundle = new Bundle();
                            launchBundle.putBoolean("is_launch",false);
                            mainFragment.setArguments(launchBundle);
                            ft.replace(R.id.frag_home, mainFragment, "主页");
                        }
                        break;
                    }
                    case R.id.peoplecenter_btn: {
                        if (!personalCenterFragment.isAdded()) {
                            ft.replace(R.id.frag_home, personalCenterFragment, "个人中心");
                        }
                        break;
                    }
                    case R.id.more_btn: {
                        if (!moreFragment.isAdded()) {
                            ft.replace(R.id.frag_home, moreFragment, "更多");
                        }
                        break;
                    }
                }

                ft.commit();
            }
        });

        // Both prompts are skipped when isFree is 1. The installed version code from AppUtils and
        // the server's code are passed together with the text and address read above.
        if(isFree!=1){
            UpdateDialog.showIfNewer(AppUtils.getVersionCode(activity), updateVersionCode, versionName, updateRemark,updateAddress,HomePageActivity.this);
            AppUtils.showRateDialog(activity);
        }

        AppUtils.refreshVipStatus(activity);
        AppUtils.checkDbUpdate(activity,dbDate,dbRemark,dbUpdateType,dbUrl,dbObjectId,0);
    }

    /**
     * Implemented in the native library loaded below.
     */
    public static native String getStrFromJNI(String name,Context context);

    static {
        // Loaded once when the class is initialised, before onCreate can call getStrFromJNI.
        System.loadLibrary("demo");
    }
}
