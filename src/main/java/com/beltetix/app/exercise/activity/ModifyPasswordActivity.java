/*
 * Lets a signed-in user change their password. A tap on the submit button checks the three
 * password fields. It then sends the stored mobile number, the old and new passwords (each passed
 * through DesCodec.encrypt with AppUtils.getSecretKey()) and a timestamp token to the
 * "user_password_modify" operation of DataContext. The mobile number is read from the "user"
 * SharedPreferences, so it must have been saved there by a login step first; if it is absent, an
 * empty string is sent. A flag other than 1 shows the server's message, while success shows a
 * dialog whose button closes the screen.
 */
package com.beltetix.app.exercise.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.util.DesCodec;
import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.util.HashMap;
import java.util.Map;

public class ModifyPasswordActivity extends AppCompatActivity {
    private TextView titleView;
    private ImageView backButton;
    /**
     * Static handle to the live instance, used as the context for dialogs raised from the click
     * handlers. onCreate sets it and onDestroy clears it only if it still points at this instance,
     * so a newer instance that already replaced it keeps its reference.
     */
    private static AppCompatActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifypassword);
        activity = this;
        // title
        this.titleView = findViewById(R.id.title_text);
        this.titleView.setText("密码修改");

        this.backButton=findViewById(R.id.left_btn);

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ModifyPasswordActivity.this.finish();
                // The right_in/right_out pair replaces the default exit transition; it has to
                // follow finish() to apply to this closing.
                ModifyPasswordActivity.this.overridePendingTransition(R.anim.right_in,R.anim.right_out);
            }
        });

        Button button = (Button)findViewById(R.id.button);
        final EditText oldPasswordEdit = (EditText)findViewById(R.id.old_password_editText);
        final EditText passwordEdit = findViewById(R.id.password_editText);
        final EditText password2Edit = findViewById(R.id.password2_editText);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure, so only one dialog
                // appears; e.g. a 5-character old password reports the old-password error even
                // when the new fields are also too short. Length counts characters of the field's
                // text.
                if (oldPasswordEdit.getText().length() < 6) {
                    DialogUtil.showDialog(ModifyPasswordActivity.this.activity, "原密码有误", "至少为6位");
                    return;
                }
                if (passwordEdit.getText().length() < 6) {
                    DialogUtil.showDialog(ModifyPasswordActivity.this.activity, "登录密码有误", "至少为6位");
                    return;
                }
                if (password2Edit.getText().length() < 6) {
                    DialogUtil.showDialog(ModifyPasswordActivity.this.activity, "重复密码有误", "至少为6位");
                    return;
                }
                // Only the new password and its repeat are compared by content; a mismatch shows a
                // dialog and nothing is sent.
                if (passwordEdit.getText().toString().equals(password2Edit.getText().toString()) == false) {
                    DialogUtil.showDialog(ModifyPasswordActivity.this.activity, "密码有误", "两次密码输入不一样");
                } else {

                    Map params = new HashMap();
                    SharedPreferences userSettings = getSharedPreferences("user", MODE_PRIVATE);
                    // Key under which the logged-in mobile is kept; RegisterActivity writes it
                    // after its automatic login, and a missing key yields "".
                    params.put("mobile", userSettings.getString("com.beltetix.app.exercise.activity.User_mobile",""));
                    try {

                        // If encryption throws, the stack trace is printed and "password" is left
                        // out of params, but the request below is still sent.
                        params.put("password", DesCodec.encrypt(oldPasswordEdit.getText().toString(), AppUtils.getSecretKey()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {

                        // Same handling as the old password: a thrown exception leaves
                        // "new_password" out of the map.
                        params.put("new_password", DesCodec.encrypt(passwordEdit.getText().toString(), AppUtils.getSecretKey()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    //append the token

                    try {
                        // The token comes from AppUtils.createTimestampToken(); on an exception
                        // the map simply has no "token" entry.
                        params.put("token",AppUtils.createTimestampToken());
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }

                    // The call returns its DaoResult directly inside the click handler, so the UI
                    // thread waits for it; flag 1 means success and any other value shows
                    // getMessage() under an error title.
                    DaoResult result = DataContext.getContext().doBexById("user_password_modify", params);

                    if (result.getFlag() != 1) {
                        DialogUtil.showDialog(ModifyPasswordActivity.this.activity, "错误", result.getMessage());
                        return;
                    }

                    //弹窗
                    new AlertDialog.Builder(ModifyPasswordActivity.this.activity)
                            .setTitle("提示信息")
                            .setMessage("密码修改成功")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes with the same slide animation as the back button once
                                    // the user confirms.
                                    ModifyPasswordActivity.this.finish();
                                    ModifyPasswordActivity.this.overridePendingTransition(R.anim.right_in,R.anim.right_out);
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
        // Clears the static reference only when it still refers to this instance.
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


}
