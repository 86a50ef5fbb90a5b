/*
 * Stand-in for the ad SDK's utilities: on the first run it puts a plain terms line into the given
 * layout.
 */
package app.serviceprovider;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Utils {

    public void showPrivacyPolicy(Activity activity, LinearLayout layout, boolean firstTime) {
        if (!firstTime || layout == null) {
            return;
        }
        TextView terms = new TextView(activity);
        terms.setGravity(Gravity.CENTER);
        terms.setText("By tapping Start you agree to the Terms of Service and Privacy Policy.");
        layout.addView(terms);
    }
}
