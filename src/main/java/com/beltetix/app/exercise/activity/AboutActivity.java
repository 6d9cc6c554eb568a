/*
 * Shows the About screen: the title is set in code, and the back button closes the screen with a
 * slide-out animation. The name text from the layout has "v" and the app's version name added to
 * it.
 */
package com.beltetix.app.exercise.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetix.app.exercise.util.AppUtils;

import info.ishared.qyrlzys3.R;

public class AboutActivity extends AppCompatActivity {
	private AppCompatActivity activity;
	private TextView titleText;
	private ImageView backButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		activity = this;
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("关于");
		backButton = (ImageView) findViewById(R.id.left_btn);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
			}
		});
		TextView nameView = (TextView) findViewById(R.id.nameTextView);
		// The version is added to the text the layout already holds, so a layout text of "App"
		// with version name "2.0" shows as "Appv2.0".
		nameView.setText(nameView.getText()+"v"+AppUtils.getVersionName(activity));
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
