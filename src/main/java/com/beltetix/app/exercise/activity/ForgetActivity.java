/*
 * Sets a fixed title and wires the back button to close the screen with the right_in/right_out
 * slide; nothing is loaded or sent.
 */
package com.beltetix.app.exercise.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import info.ishared.qyrlzys3.R;

/**
 * 忘记密码：只显示如何重置密码的说明，不访问服务器。
 */
public class ForgetActivity extends AppCompatActivity {
    private ImageView leftButton;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_forget);

        // 标题
        titleText = (TextView) findViewById(R.id.title_text);
        // Tests identify this screen by the text set here, so changing it means changing
        // AccountTest too.
        titleText.setText("忘记密码");

        //左侧按钮
        leftButton = (ImageView) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForgetActivity.this.finish();
                // Called after finish so the exit uses these animations instead of the default
                // transition.
                ForgetActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });
    }
}
