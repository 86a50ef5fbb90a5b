/*
 * Displays an ad unit passed in the launching intent, either as regular cards or as tabbed web
 * view cards, through a MultiCardUnitBuilder configured from the unit's options and actions. In
 * the web view case each tab change installs that tab's toolbar, records the tab position and
 * rebuilds the options menu. The menu items come from the current card's web view actions, or from
 * the unit's when the card has none. Menu selections, the toolbar navigation button and the back
 * key each resolve an action through Utility.getResolvedAction and report it with
 * Utility.sendEvent.
 */
package in.mitenex.library.echoAdUnits;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import in.mitenex.library.echoAdUnits.builder.MultiCardUnitBuilder;
import in.mitenex.library.echoAdUnits.model.Action;
import in.mitenex.library.echoAdUnits.model.AdUnit;
import in.mitenex.library.echoAdUnits.model.Card;
import in.mitenex.library.echoAdUnits.model.WebViewAction;
import in.mitenex.library.echoAdUnits.model.WebViewCard;

import java.util.List;

public class AdUnitActivity extends AppCompatActivity {

    private static final String TAG = "AdUnitActivity";

    /**
     * Set once in onCreate from the intent; when it is null, onCreate finishes before building any
     * content.
     */
    private AdUnit adUnit;
    /**
     * Assigned only in the web view branch of onCreate and stays null when the unit has regular
     * cards, which makes the menu handlers fall back to the unit-level web view actions.
     */
    private List<WebViewCard> webViewCards;
    /**
     * Kept as a field because the close, menu and back handlers pass it to
     * Utility.getResolvedAction after onCreate returns.
     */
    private MultiCardUnitBuilder builder;
    /**
     * Index of the selected web view tab, updated by the tab-change callback; it starts at 0, so
     * the first card's actions are used until a tab change reports another position.
     */
    private int webViewCardPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        Logger.Log("d", TAG, "onCreate: Activity started");

        Intent intent = getIntent();

        adUnit = intent.getParcelableExtra( "adUnit" );
        boolean displaySponsoredTxt = intent.getBooleanExtra( "displaySponsoredTxt", false );

        Logger.Log("d", TAG, "onCreate: Activity started adUnit:" + adUnit);

        // finish() does not stop this method, so the return is what keeps the builder code below
        // from reading the null unit.
        if (adUnit == null) {
            Logger.Log("e", TAG, "onCreate: adUnit: null");
            finish();
            return;
        }

        List<Card> cards = adUnit.getCards();
        // This local shadows the field; the field is assigned only in the web view branch below,
        // and the close listener captures this local.
        List<WebViewCard> webViewCards = adUnit.getWebViewCards();

        // Each setter copies a unit-level option or default action into the builder; per-card
        // actions are later resolved against these defaults, as in the close handler's call with
        // builder.getCloseBtnAction().
        builder = new MultiCardUnitBuilder()
                .with(this)
                .setDisplaySponsoredTxt( displaySponsoredTxt )
                .setShowInfoIcon( adUnit.isShowInfoIcon() )
                .setToolbarTitle(adUnit.getToolbarTitle())
                .setShareText(adUnit.getShareText())
                .setEngagementOptions( adUnit.getEngagementOptions() )

                .setPostbackUrls( adUnit.getPostbackUrls() )
                .setPostbackParams( adUnit.getPostbackParams() )
                .setLaunchParameters( adUnit.getLaunchParameters() )
                .setTargetAppPackageName( adUnit.getTargetAppPackageName() )
                .setActionType(adUnit.getActionType())
                .setLikeAction( adUnit.getLikeAction() )
                .setShareAction( adUnit.getShareAction() )
                .setDownloadAction( adUnit.getDownloadAction() )
                .setInfoBtnAction( adUnit.getInfoBtnAction() )

                .setCardSwipeAction( adUnit.getCardSwipeAction() )
                .setCloseBtnAction( adUnit.getCloseBtnAction() )
                .setUnsubscribeAction( adUnit.getUnsubscribeAction() )
                .setTitleAction( adUnit.getTitleAction() )
                .setBodyAction( adUnit.getBodyAction() )
                .setBannerAction( adUnit.getBannerAction() )
                .setContentButtonAction( adUnit.getContentButtonAction() )
                .setCouponAction( adUnit.getCouponAction() )
                .setWebviewClickAction( adUnit.getWebviewClickAction() )
                .setVideoPlayAction( adUnit.getVideoPlayAction() )
                .setVideoPauseAction( adUnit.getVideoPauseAction() )
                .setVideoFinishAction( adUnit.getVideoFinishAction() )
        ;
        // Regular cards take precedence: when a unit has both kinds, only the cards are shown and
        // the web view cards are ignored.
        if (cards != null && cards.size() > 0) {
            setContentView(builder.addCards(adUnit.getCards()).build());
        } else if (webViewCards != null && webViewCards.size() > 0) {
            this.webViewCards = webViewCards;
            setContentView(builder.setWebViewCards(webViewCards)
                    .setOnWebViewTabChanged( new MultiCardUnitBuilder.OnWebViewTabChanged() {
                        @Override
                        public void onTabChanged(final int position, Toolbar toolbar) {
                            // Each tab brings its own toolbar, so it becomes the support action
                            // bar on every change; invalidateOptionsMenu then makes the framework
                            // call onPrepareOptionsMenu again to rebuild the items for the new
                            // position.
                            AdUnitActivity.this.setSupportActionBar(toolbar);

                            webViewCardPosition = position;

                            invalidateOptionsMenu();

                            // The listener is set again on each tab change and captures that tab's
                            // position, so the close action is resolved for that tab's card.
                            toolbar.setNavigationOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Uses the card's own close action with the builder's close
                                    // action as fallback; the size check leaves action null for an
                                    // out-of-range position, and the event is then sent with null
                                    // URLs and parameters.
                                    Action action =
                                            webViewCards != null && webViewCards.size() > position ?
                                            Utility.getResolvedAction( webViewCards.get( position ).getCloseBtnAction(), builder.getCloseBtnAction(), builder, null, webViewCards.get( position )) :
                                                    null;
                                    Utility.sendEvent( AdUnitActivity.this.getApplicationContext(),
                                            6, true,
                                            action != null ? action.getPostbackUrls() : null,
                                            action != null ? action.getPostbackParameters() : null
                                            );
                                    Utility.handleCloseEvent(AdUnitActivity.this);
                                }
                            } );

                        }
                    } )
                    .build());
        } else {
            Logger.Log("e", TAG, "onCreate: adUnit: both Cards and WebViewCards are null");
            finish();
            return;
        }

        Logger.Log("d", TAG, "onCreate: Ad Unit added");

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is rebuilt from scratch on every call, so items from a previous tab do not
        // remain and item ids can restart at 0.
        menu.clear();

        List<WebViewAction> webViewActions = null;

        if (webViewCards != null && webViewCards.size() > webViewCardPosition) {
            WebViewCard webViewCard = webViewCards.get(webViewCardPosition);
            webViewActions = webViewCard.getWebViewActions();
        }

        // An empty or missing list on the current card falls back to the unit-level list, which
        // may also be null.
        if (webViewActions == null || webViewActions.isEmpty()) {
            webViewActions = adUnit.getWebViewActions();
        }

        try {

            if (webViewActions != null && webViewActions.size() > 0) {

                for (int i = 0; i < webViewActions.size(); i++) {

                    Drawable drawable = null;

                    // An icon is used only when Utility.loadImageFromCache returns a bitmap for
                    // it; otherwise the item shows its title alone.
                    if (webViewActions.get(i).getIcon() != null) {
                        Bitmap bitmap = Utility.loadImageFromCache(webViewActions.get(i).getIcon());
                        if (bitmap != null) {
                            drawable = Utility.getDrawable(this, bitmap);
                        }

                    }

                    // The item id is the list index, which onOptionsItemSelected relies on to map
                    // a selection back to its action; with three actions the ids are 0, 1 and 2.
                    // Because the menu was cleared and items are added in order, getItem(i) below
                    // addresses this same item.
                    menu.add( Menu.NONE, i, Menu.NONE, webViewActions.get( i ).getTitle() );

                    if (drawable != null) {
                        menu.getItem(i).setIcon(drawable);
                    }

                    menu.getItem( i ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
                    menu.findItem( i ).setVisible( true );

                }

            }

        } catch ( Exception ex ) {
            // An exception stops adding items; those already added stay in the menu.
            Logger.LogException( TAG, ex );
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        List<WebViewAction> webViewActions = null;

        if (webViewCards != null && webViewCards.size() > webViewCardPosition) {
            WebViewCard webViewCard = webViewCards.get(webViewCardPosition);
            webViewActions = webViewCard.getWebViewActions();
        }

        if (webViewActions == null || webViewActions.isEmpty()) {
            webViewActions = adUnit.getWebViewActions();
        }

        if (webViewActions != null && webViewActions.size() > 0) {

            for (int i = 0; i < webViewActions.size(); i++) {

                // Matches the id assigned in onPrepareOptionsMenu; ids outside 0 to size-1 fall
                // through to false.
                if (item.getItemId() == i) {
                    WebViewAction webViewAction = webViewActions.get( i );
                    // A null entry is skipped; no other index has the same id, so the method then
                    // returns false.
                    if (webViewAction == null) {
                        continue;
                    }

                    // A non-empty title takes precedence over an icon: title items resolve against
                    // the unit's web view text action and send event 20, icon items against the
                    // web view image action and send event 19.
                    if (webViewAction.getTitle() != null
                            && !webViewAction.getTitle().isEmpty()) {
                        Action action = Utility.getResolvedAction( webViewAction.getAction(), adUnit.getWebviewTextAction(), builder, null, webViewCards != null ? webViewCards.get( webViewCardPosition ) : null );

                        Utility.sendEvent( this, 20, true, action != null ? action.getPostbackUrls() : null, action != null ? action.getPostbackParameters() : null );

                        // Open the app or force it to open in Browser.
                        Utility.OpenAppOrBrowserFromUrl( AdUnitActivity.this, action);

                    } else if (webViewAction.getIcon() != null
                            && !webViewAction.getIcon().isEmpty()) {
                        Action action = Utility.getResolvedAction( webViewAction.getAction(), adUnit.getWebviewImageAction(), builder, null, webViewCards != null ? webViewCards.get( webViewCardPosition ) : null );

                        Utility.sendEvent( this, 19, true, action != null ? action.getPostbackUrls() : null, action != null ? action.getPostbackParameters() : null );

                        // Open the app or force it to open in Browser.
                        Utility.OpenAppOrBrowserFromUrl( AdUnitActivity.this, action);

                    }

                    // True is returned for any matching id, even when the action has neither title
                    // nor icon and nothing is sent.
                    return true;

                }

            }

        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() runs first and by default finishes the activity; the event then
        // goes out through the application context.
        super.onBackPressed();
        if (adUnit != null) {
            // Back has no per-card action, so only the unit's back action is resolved, with no
            // fallback and no card.
            Action action = Utility.getResolvedAction( adUnit.getBackBtnAction(), null, builder, null, null );
            Utility.sendEvent( getApplicationContext(),
                    7,
                    true,
                    action != null ? action.getPostbackUrls() : null,
                    action != null ? action.getPostbackParameters() : null );
        }
    }

}
