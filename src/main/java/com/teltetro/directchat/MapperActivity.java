/*
 * Routes a launch to another screen, based on the click_type and click_value extras of the intent
 * that started it. Type "url" forwards both extras to SplashActivityV3. Type "deeplink" goes
 * through handleValue, which opens SplashActivityV3 or MainActivity or forwards a known value. Any
 * other type, or a missing extra, simply closes the activity.
 */
package com.teltetro.directchat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import app.adshandler.AHandler;

public class MapperActivity extends Activity {

	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A transparent window, so nothing from this activity is drawn while it routes.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		AHandler.getInstance().v2CallOnBGLaunch(this);

		intent = getIntent();
		String keytype = intent.getStringExtra("click_type");
		String key_value = intent.getStringExtra("click_value");

		System.out.println("0643 key value "+key_value);

		// Both extras must be present; if either is null the activity finishes without opening
		// anything, which also keeps null out of the switch below.
		if (keytype != null && key_value != null) {
			if (keytype.equalsIgnoreCase("url")) {
				launchAppWithMapper(keytype, key_value);
			}else if (keytype.equalsIgnoreCase("deeplink")) {
				handleValue(keytype,key_value);
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	private void handleValue(String keytype, String key_value) {
		try {
			// Deeplink values outside these cases just close the activity.
			switch (key_value) {
				// finish() only marks the activity to close, so starting the next activity after
				// it still works.
				case "_splash_launch":
					finish();
					Intent intt=new Intent(MapperActivity.this,SplashActivityV3.class);
					startActivity(intt);
					break;
				case "gcm_applaunch":
					finish();
					startActivity(new Intent(MapperActivity.this, MainActivity.class));
					break;
				// Each of these values is passed on to SplashActivityV3 with the type "deeplink"
				// and the value itself.
				case "gcm_moreapp":

					finish();
					launchAppWithMapper(keytype, "gcm_moreapp");
					break;
				case "gcm_feedback":
					finish();
					launchAppWithMapper(keytype, "gcm_feedback");
					break;
				case "gcm_rateapp":
					finish();
					launchAppWithMapper(keytype, "gcm_rateapp");
					break;
				case "gcm_shareapp":
					finish();
					launchAppWithMapper(keytype, "gcm_shareapp");
					break;
				case "gcm_removeads":
					finish();
					launchAppWithMapper(keytype, "gcm_removeads");
					break;
				case "gcm_force_appUpdate":
					finish();
					launchAppWithMapper(keytype, "gcm_force_appUpdate");
					break;
				default:
					finish();
					break;

			}
		}catch (Exception e){
			// If any step above throws, the activity closes and opens the splash screen instead.
			finish();
			Intent intc = new Intent(MapperActivity.this, SplashActivityV3.class);
			startActivity(intc);
		}

		
	}

	/**
	 * Copies the pair into the same extra keys this activity reads, so SplashActivityV3 receives
	 * the click unchanged.
	 */
	private void launchAppWithMapper(String key, String key_value) {

		startActivity(new Intent(MapperActivity.this, SplashActivityV3.class)
				.putExtra("click_type", key)
				.putExtra("click_value", key_value));
		finish();
	}

}
