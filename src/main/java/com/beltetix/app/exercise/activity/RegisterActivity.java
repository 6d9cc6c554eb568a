/*
 * Registers a new account and then logs it in. onCreate asks for READ_PHONE_STATE. Once the
 * permission is granted, either at once or in onRequestPermissionsResult, AppUtils.getDeviceUuid
 * is stored under the uuid key of the "user" preferences. The submit button validates the mobile
 * number and passwords, asks "user_register_query" whether the account exists, then calls
 * "user_register" with a timestamp token. Confirming the success dialog sends "user_login" with
 * the stored uuid as "login_secret" and saves the returned mobile, type and id in the same
 * preferences, where ModifyPasswordActivity reads the mobile.
 */
package com.beltetix.app.exercise.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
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

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private TextView titleView;
    private ImageView backButton;
    /**
     * Static handle to the live instance, used as the dialog context and as the argument to
     * AppUtils.getDeviceUuid; onDestroy clears it only when it still refers to this instance.
     */
    private static AppCompatActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        activity = this;
        // title
        this.titleView = findViewById(R.id.title_text);
        this.titleView.setText("注册");
        this.backButton = findViewById(R.id.left_btn);

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RegisterActivity.this.finish();
                RegisterActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        // Runs before the button is wired. If the permission has not been granted yet,
        // requestPermissions returns at once and the uuid is saved later in the callback, so the
        // uuid may not be stored yet if the user submits first.
        requestDeviceId();

        Button button = (Button) findViewById(R.id.button);
        final EditText mobileEdit = (EditText) findViewById(R.id.mobile_editText);
        final EditText passwordEdit = findViewById(R.id.password_editText);
        final EditText password2Edit = findViewById(R.id.password2_editText);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation order: empty mobile, malformed mobile, short password, short repeat,
                // mismatch. The first failure shows its dialog and stops the handler.
                if ("".equals(mobileEdit.getText().toString().trim()) || mobileEdit.getText() == null) {
                    DialogUtil.showDialog(RegisterActivity.this.activity, "手机号码有误", "不能为空");
                    return;
                }
                // The trimmed text is checked with AppUtils.isPhoneNumber; the same trimmed value
                // is what gets sent.
                if (AppUtils.isPhoneNumber(mobileEdit.getText().toString().trim()) == false) {
                    DialogUtil.showDialog(RegisterActivity.this.activity, "手机号码有误", "请输入正确的手机号码");
                    return;
                }
                if (passwordEdit.getText().length() < 6) {
                    DialogUtil.showDialog(RegisterActivity.this.activity, "登录密码有误", "至少为6位");
                    return;
                }
                if (password2Edit.getText().length() < 6) {
                    DialogUtil.showDialog(RegisterActivity.this.activity, "重复密码有误", "至少为6位");
                    return;
                }
                if (passwordEdit.getText().toString().equals(password2Edit.getText().toString()) == false) {
                    DialogUtil.showDialog(RegisterActivity.this.activity, "密码有误", "两次密码输入不一样");
                } else {
                    Map params2 = new HashMap();
                    // Creation time as a 14-digit string running from year down to seconds.
                    params2.put("createtime", DateUtil.getDateTime("yyyyMMddHHmmss"));
                    // Device description joined with semicolons: brand, model, SDK level string
                    // and release version.
                    params2.put("sysinfo", Build.BRAND + ";" + Build.MODEL + ";" + Build.VERSION.SDK + ";" + Build.VERSION.RELEASE);
                    params2.put("mobile", mobileEdit.getText().toString().trim());

                    try {
                        // If encryption throws, "password" is missing from the map and both
                        // requests below still go out without it.
                        params2.put("password", DesCodec.encrypt(passwordEdit.getText().toString(), AppUtils.getSecretKey()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The same params2 map goes to the existence query and, once the token is
                    // added, to the register call, so both carry the same createtime, sysinfo,
                    // mobile and password.
                    DaoResult registerQueryResult = DataContext.getContext().doBexById("user_register_query", params2);

                    // A failed existence query returns without any dialog.
                    if (registerQueryResult.getFlag() != 1) {
                        return;
                    }
                    // Exactly one returned row counts as an existing account; zero rows continue
                    // to registration.
                    if (registerQueryResult.getItems().size() == 1) {
                        DialogUtil.showDialog(RegisterActivity.this.activity, "提示", "该用户帐号已经存在");
                        return;
                    }

                    // append the token

                    try {
                        // The token is added only after the existence check, so the query request
                        // carries none.
                        params2.put("token", AppUtils.createTimestampToken());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    DaoResult result = DataContext.getContext().doBexById("user_register", params2);

                    if (result.getFlag() != 1) {
                        // A register flag other than 1 shows the server's message and keeps the
                        // form open for another try.
                        DialogUtil.showDialog(RegisterActivity.this.activity, "错误", result.getMessage());
                        return;
                    }

                    //弹窗
                    new AlertDialog.Builder(RegisterActivity.this.activity)
                            .setTitle("提示信息")
                            .setMessage("注册成功")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //执行登录（再执行一次登录操作）
                                    Map params3 = new HashMap();
                                    params3.put("createtime", DateUtil.getDateTime("yyyyMMddHHmmss"));
                                    params3.put("sysinfo", Build.BRAND + ";" + Build.MODEL + ";" + Build.VERSION.SDK + ";" + Build.VERSION.RELEASE);
                                    params3.put("mobile", mobileEdit.getText().toString().trim());

                                    try {
                                        params3.put("password", DesCodec.encrypt(passwordEdit.getText().toString(), AppUtils.getSecretKey()));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // append the token

                                    try {
                                        params3.put("token", AppUtils.createTimestampToken());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    SharedPreferences userSettings = getSharedPreferences("user", MODE_PRIVATE);
                                    // Falls back to "0" when no uuid was saved, e.g. after the
                                    // permission was denied; this also overwrites the deviceUuid
                                    // field.
                                    deviceUuid = userSettings.getString("com.beltetix.app.exercise.activity.uuid", "0");
                                    params3.put("login_secret", deviceUuid);
                                    DaoResult r = DataContext.getContext().doBexById("user_login", params3);
                                    if (r.getFlag() != 1) {
                                        // A failed login leaves the screen open with the server's
                                        // message; the account is already registered at this
                                        // point.
                                        DialogUtil.showDialog(activity, "错误", r.getMessage());
                                        return;
                                    }

                                    // The first row of a successful login holds the account.
                                    // mobile, type and id are cast to String, so they must come
                                    // back as text.
                                    Map resultMap = (Map) r.getItems().get(0);
                                    SharedPreferences.Editor editor = userSettings.edit();
                                    editor.putString("com.beltetix.app.exercise.activity.User_mobile", (String) resultMap.get("mobile"));
                                    editor.putString("com.beltetix.app.exercise.activity.User_type", (String) resultMap.get("type"));
                                    editor.putString("com.beltetix.app.exercise.activity.User_id", (String) resultMap.get("id"));
                                    // commit() writes synchronously before the screen closes, so
                                    // the stored values are already in place when the previous
                                    // screen resumes.
                                    editor.commit();

                                    RegisterActivity.this.finish();
                                    RegisterActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                                }
                            })
                            .show();
                }
            }

        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // 不再持有已销毁的界面
    @Override
    protected void onDestroy() {
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Starts at "0" and is replaced when a uuid is read, or by the stored value during the login
     * step.
     */
    private String deviceUuid = "0";

    private void requestDeviceId() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 ties the user's answer to the case 1 branch of
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        } else {
            // Depends on the static activity, which onCreate assigns before calling this method;
            // the uuid is read once for the field and again for storage.
            this.deviceUuid = AppUtils.getDeviceUuid(activity);


            SharedPreferences userSettings = getSharedPreferences("user", MODE_PRIVATE);
            SharedPreferences.Editor editor = userSettings.edit();
            editor.putString("com.beltetix.app.exercise.activity.uuid", AppUtils.getDeviceUuid(activity));

            editor.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // An empty grantResults array (an interrupted request) or a denial leaves both the
                // field and the stored key unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.deviceUuid = AppUtils.getDeviceUuid(activity);
                    SharedPreferences userSettings = getSharedPreferences("user", MODE_PRIVATE);
                    SharedPreferences.Editor editor = userSettings.edit();
                    editor.putString("com.beltetix.app.exercise.activity.uuid", AppUtils.getDeviceUuid(activity));

                    editor.commit();
                }
                return;
            }
        }
    }

}
