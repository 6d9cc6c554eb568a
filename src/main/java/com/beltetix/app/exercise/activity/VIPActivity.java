/*
 * Shows the VIP authorization help screen from a fixed layout, with a title and a back button that
 * finishes the screen with a slide-out animation; the lifecycle overrides only call through to the
 * superclass.
 */
package com.beltetix.app.exercise.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import info.ishared.qyrlzys3.R;

public class VIPActivity extends AppCompatActivity {
    private ImageView leftButton;
    private TextView titleText;

    /**
     * Held per instance rather than statically, so the reference ends with the activity.
     */
    private AppCompatActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_vip_grant);

        activity = this;

        // 标题
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("VIP授权帮助");

        //左侧按钮
        leftButton = (ImageView) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing first lets the right_in/right_out pair animate this screen's exit.
                VIPActivity.this.finish();
                VIPActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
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
}
