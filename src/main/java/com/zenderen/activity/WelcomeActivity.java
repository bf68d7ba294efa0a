/*
 * Splash activity that shows the welcome layout. After 1.5 seconds it starts MainFrameActivity
 * from the main thread and finishes itself.
 */
package com.zenderen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zenderen.R;

/** 启动画面：显示片刻后进入主界面 */
public class WelcomeActivity extends Activity {

	private static final long SPLASH_MILLIS = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(WelcomeActivity.this, MainFrameActivity.class));
				finish();
			}
		}, SPLASH_MILLIS);
	}
}
