/*
 * Collects the settings for a multi-card ad unit through chained setters, each of which stores its
 * argument on the builder and returns the same instance. build() then hands the whole builder to a
 * new MultiCardUnit. The Context given to with() is used by build() and also by the addCard
 * overloads that turn a resource or Drawable into a Bitmap, so with() should be called before
 * those. The card list starts empty and keeps the order in which cards are added. Every other
 * field stays at its Java default (null, false or 0) until set, and most interactions get their
 * own Action.
 */
package in.mitenex.library.echoAdUnits.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import in.mitenex.library.echoAdUnits.Utility;
import in.mitenex.library.echoAdUnits.model.Action;
import in.mitenex.library.echoAdUnits.model.Card;
import in.mitenex.library.echoAdUnits.model.WebViewCard;
import in.mitenex.library.echoAdUnits.view.MultiCardUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds state only: no setter here validates its argument or checks that required values are
 * present.
 */
public class MultiCardUnitBuilder {

    /**
     * Passed to Utility.getBitmap by two addCard overloads and to the MultiCardUnit constructor in
     * build(); null until with() is called.
     */
    private Context context;
    private Action contentButtonAction;
    private Action videoPlayAction;
    private Action videoPauseAction;
    private Action videoFinishAction;
    private Action webviewClickAction;
    /**
     * The only field created eagerly, so addCard and addCards can append without a null check;
     * insertion order is kept.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    private ArrayList<String> postbackUrls;
    private String shareText;
    /**
     * Plain int with no range checked here; stays 0 unless setEngagementOptions is called.
     */
    private int engagementOptions;
    private OnWebViewTabChanged mOnWebViewTabChanged;
    private boolean showInfoIcon;
    private HashMap<String, String> postbackParams;
    private HashMap<String, String> launchParameters;
    private String targetAppPackageName;
    /**
     * Plain int passed through untouched; 0 when never set.
     */
    private int actionType;
    private Action shareAction;
    private Action infoBtnAction;
    private Action cardSwipeAction;
    private Action closeBtnAction;
    private Action unsubscribeAction;
    private Action likeAction;
    private Action bannerAction;
    private Action titleAction;
    private Action bodyAction;
    private Action couponAction;

    /**
     * Calling this again replaces the context, but cards already added keep the bitmaps made with
     * the earlier one.
     */
    public MultiCardUnitBuilder with(@NonNull Context context) {
        this.context = context;
        return this;
    }

    public int getEngagementOptions() {
        return engagementOptions;
    }

    public MultiCardUnitBuilder setEngagementOptions(int engagementOptions) {
        this.engagementOptions = engagementOptions;
        return this;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by the builder.
     */
    public ArrayList<String> getPostbackUrls() {
        return postbackUrls;
    }

    /**
     * Keeps the caller's list reference without copying, so later edits to that list also change
     * what the builder holds.
     */
    public MultiCardUnitBuilder setPostbackUrls(ArrayList<String> postbackUrls) {
        this.postbackUrls = postbackUrls;

        return this;
    }

    private boolean displaySponsoredTxt;

    /**
     * Getter for displaySponsoredTxt; false unless set.
     */
    public boolean displaySponsoredTxt() {
        return displaySponsoredTxt;
    }

    public MultiCardUnitBuilder setDisplaySponsoredTxt(boolean displaySponsoredTxt) {
        this.displaySponsoredTxt = displaySponsoredTxt;
        return this;
    }

    private String toolbarTitle;

    public String getToolbarTitle() {
        return toolbarTitle;
    }

    public MultiCardUnitBuilder setToolbarTitle(@NonNull String toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
        return this;
    }

    /**
     * Returns the live list, not a copy; adding or removing through it changes what build()
     * receives.
     */
    public ArrayList<Card> getCards() {
        return cards;
    }

    /**
     * Converts the drawable resource with the context from with(); if with() has not run yet, null
     * is passed as the context to Utility.getBitmap.
     */
    public MultiCardUnitBuilder addCard(@DrawableRes int imgRes, @Nullable String titleTxt,
                                        @Nullable String bodyTxt) {
        cards.add(new Card(Utility.getBitmap(context, imgRes), titleTxt, bodyTxt));
        return this;
    }

    /**
     * Same as the resource overload, but converts a Drawable object; it also depends on with()
     * having been called first.
     */
    public MultiCardUnitBuilder addCard(@Nullable Drawable img,
                                        @Nullable String titleTxt, @Nullable String bodyTxt) {
        cards.add(new Card(Utility.getBitmap(context, img), titleTxt, bodyTxt));
        return this;
    }

    /**
     * Stores the Bitmap as given with no conversion, so this overload does not use the context and
     * can run before with().
     */
    public MultiCardUnitBuilder addCard(@Nullable Bitmap img, @Nullable String titleTxt,
                                        @Nullable String bodyTxt) {
        cards.add(new Card(img, titleTxt, bodyTxt));
        return this;
    }

    /**
     * No null check: a null card is appended as a null element of the list.
     */
    public MultiCardUnitBuilder addCard(Card card) {
        cards.add(card);
        return this;
    }

    /**
     * Appends after any cards already present, in the list's order; ArrayList.addAll throws
     * NullPointerException if the list is null.
     */
    public MultiCardUnitBuilder addCards(List<Card> cards) {
        this.cards.addAll(cards);
        return this;
    }

    /**
     * Kept apart from cards; null until setWebViewCards is called.
     */
    private List<WebViewCard> webViewCards;

    public List<WebViewCard> getWebViewCards() {
        return webViewCards;
    }

    /**
     * Replaces any earlier list rather than appending to it, and stores the reference without
     * copying.
     */
    public MultiCardUnitBuilder setWebViewCards(List<WebViewCard> webviewCards) {
        this.webViewCards = webviewCards;
        return this;
    }

    /**
     * Hands the class to Utility instead of storing it, so it is not part of this builder's state
     * and has no getter here.
     */
    public MultiCardUnitBuilder setEventListener(Class<?> clazz) {
        Utility.setEventListener(clazz);
        return this;
    }

    public Action getLikeAction() {
        return likeAction;
    }

    public MultiCardUnitBuilder setLikeAction(Action likeAction) {
        this.likeAction = likeAction;
        return this;
    }

    public String getShareText() {
        return shareText;
    }

    public MultiCardUnitBuilder setShareText(@NonNull String shareText) {
        this.shareText = shareText;
        return this;
    }

    public boolean isShowInfoIcon() {
        return showInfoIcon;
    }

    public MultiCardUnitBuilder setShowInfoIcon(boolean showInfoIcon) {
        this.showInfoIcon = showInfoIcon;
        return this;
    }

    /**
     * Stores the callback reference; passing null clears any earlier one.
     */
    public MultiCardUnitBuilder setOnWebViewTabChanged(OnWebViewTabChanged onWebViewTabChanged) {
        this.mOnWebViewTabChanged = onWebViewTabChanged;
        return this;
    }

    public OnWebViewTabChanged getOnWebViewTabChanged() {
        return mOnWebViewTabChanged;
    }

    /**
     * Stores the map reference as given, with no copy.
     */
    public MultiCardUnitBuilder setPostbackParams(HashMap<String, String> postbackParams) {
        this.postbackParams = postbackParams;
        return this;
    }

    public HashMap<String, String> getPostbackParams() {
        return postbackParams;
    }

    public HashMap<String, String> getLaunchParameters() {
        return launchParameters;
    }

    /**
     * Stores the map reference as given; the builder's value is separate from any launch
     * parameters held by its Action objects.
     */
    public MultiCardUnitBuilder setLaunchParameters(HashMap<String, String> launchParameters) {
        this.launchParameters = launchParameters;

        return this;
    }

    public String getTargetAppPackageName() {
        return targetAppPackageName;
    }

    public MultiCardUnitBuilder setTargetAppPackageName(String targetAppPackageName) {
        this.targetAppPackageName = targetAppPackageName;
        return this;
    }

    public int getActionType() {
        return actionType;
    }

    public MultiCardUnitBuilder setActionType(int actionType) {
        this.actionType = actionType;
        return this;
    }

    public Action getShareAction() {
        return shareAction;
    }

    public MultiCardUnitBuilder setShareAction(Action shareAction) {
        this.shareAction = shareAction;
        return this;
    }

    /**
     * Uses the m prefix, unlike most fields in this class; null until setDownloadAction is called.
     */
    private Action mDownloadAction;

    public Action getDownloadAction() {
        return mDownloadAction;
    }

    public MultiCardUnitBuilder setDownloadAction(Action downloadAction) {
        this.mDownloadAction = downloadAction;
        return this;
    }

    public Action getInfoBtnAction() {
        return infoBtnAction;
    }

    public MultiCardUnitBuilder setInfoBtnAction(Action infoBtnAction) {
        this.infoBtnAction = infoBtnAction;
        return this;
    }

    public Action getCardSwipeAction() {
        return cardSwipeAction;
    }

    public MultiCardUnitBuilder setCardSwipeAction(Action cardSwipeAction) {
        this.cardSwipeAction = cardSwipeAction;
        return this;
    }

    public Action getCloseBtnAction() {
        return closeBtnAction;
    }

    public MultiCardUnitBuilder setCloseBtnAction(Action closeBtnAction) {
        this.closeBtnAction = closeBtnAction;
        return this;
    }

    public Action getUnsubscribeAction() {
        return unsubscribeAction;
    }

    public MultiCardUnitBuilder setUnsubscribeAction(Action unsubscribeAction) {
        this.unsubscribeAction = unsubscribeAction;
        return this;
    }

    public Action getBannerAction() {
        return bannerAction;
    }

    public MultiCardUnitBuilder setBannerAction(Action bannerAction) {
        this.bannerAction = bannerAction;
        return this;
    }

    public Action getTitleAction() {
        return titleAction;
    }

    public MultiCardUnitBuilder setTitleAction(Action titleAction) {
        this.titleAction = titleAction;
        return this;
    }

    public Action getBodyAction() {
        return bodyAction;
    }

    public MultiCardUnitBuilder setBodyAction(Action bodyAction) {
        this.bodyAction = bodyAction;
        return this;
    }

    public Action getCouponAction() {
        return couponAction;
    }

    public MultiCardUnitBuilder setCouponAction(Action couponAction) {
        this.couponAction = couponAction;
        return this;
    }

    public Action getContentButtonAction() {
        return contentButtonAction;
    }

    public MultiCardUnitBuilder setContentButtonAction(Action btnAction) {
        this.contentButtonAction = btnAction;
        return this;
    }

    public Action getVideoPlayAction() {
        return videoPlayAction;
    }

    public MultiCardUnitBuilder setVideoPlayAction(Action videoPlayAction) {
        this.videoPlayAction = videoPlayAction;
        return this;
    }

    public Action getVideoPauseAction() {
        return videoPauseAction;
    }

    public MultiCardUnitBuilder setVideoPauseAction(Action videoPauseAction) {
        this.videoPauseAction = videoPauseAction;
        return this;
    }

    public Action getVideoFinishAction() {
        return videoFinishAction;
    }

    public MultiCardUnitBuilder setVideoFinishAction(Action videoFinishAction) {
        this.videoFinishAction = videoFinishAction;
        return this;
    }

    public Action getWebviewClickAction() {
        return webviewClickAction;
    }

    public MultiCardUnitBuilder setWebviewClickAction(Action webviewClickAction) {
        this.webviewClickAction = webviewClickAction;
        return this;
    }

    /**
     * Each call builds a new MultiCardUnit from this builder's current state, passing the builder
     * itself to the unit's build method and returning that result.
     */
    public MultiCardUnit build() {
        return new MultiCardUnit(context).build(this);
    }

    /**
     * Implemented by the caller and supplied through setOnWebViewTabChanged; receives a tab index
     * and a Toolbar.
     */
    public interface OnWebViewTabChanged {
        void onTabChanged(int position, Toolbar toolbar);
    }

}
