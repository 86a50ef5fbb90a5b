/*
 * Runs the splash screen and decides when to move on to MainActivity. On a first run it fades in
 * the main image, shows a start button once the fade ends, and waits for that tap, which also
 * clears the first-run flag. On later runs it fades in the logo and schedules a six-second
 * fallback launch, while the ad handler's splash callback can launch sooner and cancel that
 * fallback. Every path goes through launchApp, whose appLaunch flag lets the main screen start
 * only once.
 */
package com.teltetro.directchat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.adshandler.AHandler;
import app.campaign.CampaignHandler;
import app.fcm.GCMPreferences;
import app.serviceprovider.Utils;

public class SplashActivityV3 extends AppCompatActivity {
    private GCMPreferences preference;
    /**
     * Set once the main screen has been started, so the ad callback, the delayed runnable and the
     * start tap cannot each launch it again.
     */
    private boolean appLaunch = false;
    private Handler handler;

    RelativeLayout layoutStart;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_firebase);
        appLaunch = false;

        ImageView imgView = findViewById(R.id.imageView);
        // The callback launches only for returning users; on a first run the start tap is the only
        // way forward, so an early ad completion is ignored there.
        AHandler.getInstance().v2CallOnSplash(this,()-> {
            if (!preference.isFirsttime()) {
                launchApp();
                try {if (handler != null) {
                    handler.removeCallbacks(delayedLaunch);
                }} catch (Exception e) {
                    System.out.println("exception splash 1 " + e);
                }
            }
        });
        CampaignHandler.getInstance().initCampaign(this,null);
        preference = new GCMPreferences(this);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_splash);
        layoutStart = findViewById(R.id.layoutStart);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (preference.isFirsttime()) {
                    layoutStart.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layoutStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp();
                // The flag is cleared only after a tap, so leaving the splash before tapping shows
                // the first-run flow again on the next start.
                preference.setFirstTime(false);
           }
        });
        if (preference.isFirsttime())
            imgView.setAnimation(anim);
        else {
            findViewById(R.id.imageView).setVisibility(View.GONE);
            ImageView logo = findViewById(R.id.Logo);
            logo.setVisibility(View.VISIBLE);
            logo.setAnimation(anim);
            layoutStart.setVisibility(View.GONE);

            handler = new Handler();
            // A 6000 ms fallback, so a returning user moves on even if the ad callback never
            // fires.
            handler.postDelayed(delayedLaunch, 6000);
        }

        LinearLayout layout_tnc = findViewById(R.id.layout_tnc);
        new Utils().showPrivacyPolicy(this,layout_tnc,preference.isFirsttime());
        LinearLayout ads_banner = findViewById(R.id.adsbanner);
        ads_banner.addView(AHandler.getInstance().getBannerHeader(this));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash before the delay ends must not open the main screen later.
        if (handler != null)
            handler.removeCallbacks(delayedLaunch);
    }

    private Runnable delayedLaunch = new Runnable() {
        @Override
        public void run() {
            launchApp();
        }
    };

    private void launchApp()
    {
        if (!appLaunch) {
            appLaunch = true;
            appLaunch(MainActivity.class);
            finish();
        }
    }

    /**
     * Forwards the click_type and click_value extras to the started activity only when both are
     * present; if either is missing, a plain intent is used. Any exception from starting the
     * activity is swallowed, and launchApp still finishes the splash.
     */
    private void appLaunch(Class<?> cls) {
        Intent intent = getIntent();
        String clickType = intent.getStringExtra("click_type");
        String clickVal = intent.getStringExtra("click_value");
        try {
            if (clickType != null && clickVal != null) {
                launchAppWithMapper(cls, clickType, clickVal);
            } else {
                startActivity(new Intent(SplashActivityV3.this, cls));
            }
        } catch (Exception e) {
        }
    }

    private void launchAppWithMapper(Class<?> cls, String clickType, String clickVal) {
        Intent intent = new Intent(SplashActivityV3.this, cls)
                .putExtra("click_type", clickType)
                .putExtra("click_value", clickVal);

        startActivity(intent);
    }

}
