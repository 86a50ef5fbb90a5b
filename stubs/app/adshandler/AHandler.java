/*
 * Stand-in for the ad SDK's handler, which is not rebuilt here: ad slots are plain empty views,
 * no ad is ever shown, and the splash callback simply runs on the main thread after the caller's
 * onCreate.
 */
package app.adshandler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AHandler {

    private static AHandler instance;

    public static AHandler getInstance() {
        if (instance == null) {
            instance = new AHandler();
        }
        return instance;
    }

    public View getBannerHeader(Context context) {
        return new View(context);
    }

    public View getBannerRectangle(Context context) {
        return new View(context);
    }

    public View getNativeMedium(Context context) {
        return new View(context);
    }

    public void showRemoveAdsPrompt(Context context) {
    }

    public void v2CallOnBGLaunch(Activity activity) {
    }

    public void v2CallOnSplash(Activity activity, Runnable onSplashDone) {
        new Handler(Looper.getMainLooper()).post(onSplashDone);
    }
}
