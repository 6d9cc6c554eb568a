/*
 * Signs the user in. onCreate reads a stored device id, then either asks for the phone-state
 * permission or reads the id directly. It also pre-fills the form from two separate saved
 * preference files. The login button checks the input, builds a request map with the time, device
 * info, encrypted password, a token and the device id, and sends it to the user_login query. On
 * success it saves the returned mobile, type and id to the "user" preferences, refreshes VIP
 * status, and shows a dialog that closes the screen. The permission callback can replace
 * deviceUuid after onCreate, once access is granted.
 */
package com.beltetix.app.exercise.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.util.DesCodec;
import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.kmf.android.core.util.DateUtil;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *    登录
 */
public class LoginActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private TextView titleView;//标题

    private ImageView leftButton;//返回
    private AppCompatActivity activity;
    /**
     * Starts as the value saved in the user preferences, or "0" when none is saved; it is sent as
     * login_secret.
     */
    private String deviceUuid = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        activity = this;
        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        deviceUuid = sharedPreferences.getString("com.beltetix.app.exercise.activity.uuid", "0");
        titleView = (TextView) this.findViewById(R.id.title_text);
        titleView.setText("登录");
        leftButton = (ImageView) this.findViewById(R.id.left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }

        });

        // Runs after the saved id is read, so an id read here replaces it. If permission has to be
        // asked for, the saved value stays until the callback runs.
        initDeviceUuid();

        Button button = (Button) findViewById(R.id.button);
        final EditText mobileEditText = (EditText) findViewById(R.id.mobile_editText);
        final EditText passwordEditText = (EditText) findViewById(R.id.password_editText);
        // Both helpers return an empty string when nothing is saved, and that empty text is what
        // gets set.
        if (getLastLoginName() != null) {
            mobileEditText.setText(getLastLoginName());
        }
        if (getLastLoginPassword() != null) {
            passwordEditText.setText(getLastLoginPassword());
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the trimmed text, so input made only of spaces is rejected as empty.
                if ("".equals(mobileEditText.getText().toString().trim()) || mobileEditText.getText() == null) {
                    DialogUtil.showDialog(activity, "用户名有误", "不能为空");
                    return;
                }
                // Counts the raw text, spaces included; trimming applies only to the mobile
                // number.
                if (passwordEditText.getText().length() < 6) {
                    DialogUtil.showDialog(activity, "登录密码有误", "至少为6位");
                    return;
                }

                Map login = new HashMap();
                // createtime is fourteen digits, year through second, taken from the device clock.
                login.put("createtime", DateUtil.getDateTime("yyyyMMddHHmmss"));
                // sysinfo joins brand, model, SDK string and release with semicolons.
                login.put("sysinfo", android.os.Build.BRAND + ";" + android.os.Build.MODEL + ";" + android.os.Build.VERSION.SDK + ";" + android.os.Build.VERSION.RELEASE);
                login.put("mobile", mobileEditText.getText().toString().trim());
                // If encryption throws, the error is only printed and the map goes out without a
                // password entry; the token below is handled the same way.
                try {
                    login.put("password", DesCodec.encrypt(passwordEditText.getText().toString(), AppUtils.getSecretKey()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    login.put("token", AppUtils.createTimestampToken());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                login.put("login_secret",deviceUuid);

                // Sent on the thread handling the click, which is the UI thread.
                DaoResult loginDaoResult = DataContext.getContext().doBexById("user_login", login);
                // Any flag other than 1 is a failure, and the server's message is shown as it
                // came.
                if (loginDaoResult.getFlag() != 1) {
                    DialogUtil.showDialog(activity, "错误", loginDaoResult.getMessage());
                    return;
                }
                // A successful login is taken to return the user row first.
                Map resultMap = (Map) loginDaoResult.getItems().get(0);

                SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("com.beltetix.app.exercise.activity.User_mobile", (String) resultMap.get("mobile"));
                editor.putString("com.beltetix.app.exercise.activity.User_type", (String) resultMap.get("type"));
                editor.putString("com.beltetix.app.exercise.activity.User_id", (String) resultMap.get("id"));
                // commit writes synchronously, so these values are stored before the VIP refresh
                // that follows.
                editor.commit();

                AppUtils.refreshVipStatus(activity);

                // The screen closes only when the user confirms this dialog.
                new AlertDialog.Builder(activity)
                        .setTitle("提示信息")
                        .setMessage("登录成功")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                overridePendingTransition(R.anim.right_in, R.anim.right_out);
                            }
                        })
                        .show();


            }
        });

        TextView forgetTextView = (TextView) this.findViewById(R.id.forget_TextView);
        forgetTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this.activity, ForgetActivity.class);
                // Sends an explicit null extra under the param key.
                intent.putExtra("param", (Serializable) null);
                startActivity(intent);
                overridePendingTransition(R.anim.leftin, R.anim.leftout);

            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initDeviceUuid() {
        // Request code 1 links this request to the matching case in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE},1);
        }else {
            // With permission already granted, the id is read twice: once for the field and once
            // for the stored copy used on later launches.
            deviceUuid = AppUtils.getDeviceUuid(activity);
            SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("com.beltetix.app.exercise.activity.uuid", AppUtils.getDeviceUuid(activity));
            editor.commit();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        // Only request code 1 does anything. On denial, or when the results array is empty because
        // the request was interrupted, deviceUuid keeps its earlier value.
        switch (requestCode){
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    deviceUuid = AppUtils.getDeviceUuid(activity);
                    SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("com.beltetix.app.exercise.activity.uuid", AppUtils.getDeviceUuid(activity));
                    editor.commit();

                }else{

                }
                break;
            default:
                break;
        }
    }



    /**
     * Reads a preference file named after its own key, separate from the user file. Any exception
     * is printed, and the empty default is returned.
     */
    public String getLastLoginName() {
        String lastLoginName = "";
        try {
            lastLoginName = this.getApplicationContext().getSharedPreferences("LAST_USER_LOGIN_NAME", this.MODE_PRIVATE)
                    .getString("LAST_USER_LOGIN_NAME", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return lastLoginName;
    }

    /**
     * Same pattern as getLastLoginName, with its own file and key.
     */
    public String getLastLoginPassword() {
        String lastLoginPassword = "";
        try {
            lastLoginPassword = this.getApplicationContext().getSharedPreferences("LAST_USER_LOGIN_PWD", this.MODE_PRIVATE)
                    .getString("LAST_USER_LOGIN_PWD", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return lastLoginPassword;
    }

}
