/*
 * Stand-in for the ad SDK's campaign handler, which is not rebuilt here: it runs no campaign.
 */
package app.campaign;

import android.app.Activity;

public class CampaignHandler {

    private static CampaignHandler instance;

    public static CampaignHandler getInstance() {
        if (instance == null) {
            instance = new CampaignHandler();
        }
        return instance;
    }

    public void initCampaign(Activity activity, Object campaign) {
    }
}
