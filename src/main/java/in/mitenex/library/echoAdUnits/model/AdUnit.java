/*
 * AdUnit is a Parcelable data holder that carries an ad unit's display settings, card lists,
 * postback data, launch parameters and a set of optional Action handlers, so it can be passed
 * between Android components inside a Parcel. writeToParcel writes the fields in a fixed sequence,
 * and the Parcel constructor reads them back in that identical sequence; Android reaches that
 * constructor through the static CREATOR. The remaining methods are plain getters and setters that
 * store and return the given references directly, so callers share the lists and maps with the
 * object. Any new field must be added at the same position in both writeToParcel and the Parcel
 * constructor, or every later read shifts.
 */
package in.mitenex.library.echoAdUnits.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdUnit implements Parcelable{
    /**
     * Goes into the parcel as an int, 1 for true and 0 for false, and is read back as true only
     * when that int is exactly 1.
     */
    private boolean showInfoIcon;
    /**
     * Copied through the parcel as a raw int, and nothing in this class checks or limits its
     * value.
     */
    private int engagementOptions;
    private String toolbarTitle;
    private String shareText;
    /**
     * Any of these Action fields may be null; writeParcelable records a null marker for it and
     * readParcelable then returns null, so a missing handler survives the round trip as null.
     */
    private Action likeAction;
    private Action shareAction;
    private Action downloadAction;
    private Action infoBtnAction;
    private Action cardSwipeAction;
    private Action closeBtnAction;
    private Action backBtnAction;
    private Action unsubscribeAction;
    private Action bannerAction;
    private Action titleAction;
    private Action bodyAction;
    private Action couponAction;
    private Action contentButtonAction;
    private Action videoPlayAction;
    private Action videoPauseAction;
    private Action videoFinishAction;
    private Action webviewClickAction;
    private Action webviewTextAction;
    private Action webviewImageAction;
    /**
     * These lists are written with writeList, which writes each element with writeValue, so the
     * element types must be ones a Parcel can write, such as Parcelable, or writing throws a
     * RuntimeException.
     */
    private List<WebViewAction> webViewActions;
    private List<Card> cards;
    private List<WebViewCard> webViewCards;
    /**
     * Written with writeStringList and rebuilt with createStringArrayList, so unlike the other
     * collections a null list arrives back as null instead of an empty list.
     */
    private ArrayList<String> postbackUrls;
    /**
     * Both maps are written with writeMap and read into maps the Parcel constructor has already
     * created, so their keys and values must be types a Parcel can write.
     */
    private HashMap<String, String> postbackParams;
    private HashMap<String, String> launchParameters;
    private String targetAppPackageName;
    private int actionType;

    /**
     * Android looks up this static field by its exact name when it unmarshals an AdUnit, so it
     * must stay public, static and named CREATOR.
     */
    public static final Creator<AdUnit> CREATOR = new Creator<AdUnit>() {
        @Override
        public AdUnit createFromParcel(Parcel in) {
            return new AdUnit(in);
        }

        @Override
        public AdUnit[] newArray(int size) {
            return new AdUnit[size];
        }
    };

    /**
     * Leaves every list and map null until a setter runs, unlike the Parcel constructor, which
     * always creates cards, webViewCards, webViewActions and both maps.
     */
    public AdUnit() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a Parcel has no field names, so
     * any mismatch in order or type scrambles every value after it.
     */
    protected AdUnit(Parcel parcel) {
        // These containers are created first because readList and readMap fill an existing
        // collection instead of returning a new one; a null list or map written by the sender
        // therefore arrives here as an empty one.
        cards = new ArrayList<>();
        webViewCards = new ArrayList<>();
        webViewActions = new ArrayList<>();
        postbackParams = new HashMap<>();
        launchParameters = new HashMap<>();
        engagementOptions = parcel.readInt();
        // Turns the 1 or 0 written by writeToParcel back into a boolean; any other int also reads
        // as false.
        showInfoIcon = parcel.readInt() == 1;
        toolbarTitle = parcel.readString();
        shareText = parcel.readString();
        targetAppPackageName = parcel.readString();
        actionType = parcel.readInt();
        // createStringArrayList allocates its own list, so postbackUrls needs no container set up
        // beforehand.
        postbackUrls = parcel.createStringArrayList();
        // Passing the element class's loader lets readList rebuild the Parcelable elements it
        // finds in the parcel.
        parcel.readList(cards, Card.class.getClassLoader());
        parcel.readList(webViewCards, WebViewCard.class.getClassLoader());
        parcel.readList(webViewActions, WebViewAction.class.getClassLoader());
        // String values need no custom loader, so the loader passed here only matters if the map
        // holds other Parcelable values.
        parcel.readMap(postbackParams, String.class.getClassLoader());
        parcel.readMap(launchParameters, String.class.getClassLoader());
        // The Action reads follow the write order in writeToParcel, not the field declaration
        // order: cardSwipeAction comes before infoBtnAction in both places and must stay that way.
        likeAction = parcel.readParcelable(Action.class.getClassLoader());
        shareAction = parcel.readParcelable(Action.class.getClassLoader());
        downloadAction = parcel.readParcelable(Action.class.getClassLoader());
        cardSwipeAction = parcel.readParcelable(Action.class.getClassLoader());
        infoBtnAction = parcel.readParcelable(Action.class.getClassLoader());
        closeBtnAction = parcel.readParcelable(Action.class.getClassLoader());
        backBtnAction = parcel.readParcelable(Action.class.getClassLoader());
        unsubscribeAction = parcel.readParcelable(Action.class.getClassLoader());
        bannerAction = parcel.readParcelable(Action.class.getClassLoader());
        titleAction = parcel.readParcelable(Action.class.getClassLoader());
        bodyAction = parcel.readParcelable(Action.class.getClassLoader());
        couponAction = parcel.readParcelable(Action.class.getClassLoader());
        contentButtonAction = parcel.readParcelable(Action.class.getClassLoader());
        videoPlayAction = parcel.readParcelable(Action.class.getClassLoader());
        videoPauseAction = parcel.readParcelable(Action.class.getClassLoader());
        videoFinishAction = parcel.readParcelable(Action.class.getClassLoader());
        webviewClickAction = parcel.readParcelable(Action.class.getClassLoader());
        webviewTextAction = parcel.readParcelable(Action.class.getClassLoader());
        webviewImageAction = parcel.readParcelable(Action.class.getClassLoader());
    }

    /**
     * Writes scalars first, then strings, then the string list, the three object lists, the two
     * maps and finally the nineteen actions; the Parcel constructor depends on this exact
     * sequence.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(engagementOptions);
        // Parcel gets the boolean as an int, which the constructor maps back with readInt() == 1.
        parcel.writeInt(showInfoIcon ? 1 : 0);
        parcel.writeString(toolbarTitle);
        parcel.writeString(shareText);
        parcel.writeString(targetAppPackageName);
        parcel.writeInt(actionType);
        // A null postbackUrls is recorded as null here and comes back as null from
        // createStringArrayList.
        parcel.writeStringList(postbackUrls);
        // A null list is recorded as a negative length here, and the reader then leaves its
        // pre-created empty list unchanged.
        parcel.writeList(cards);
        parcel.writeList(webViewCards);
        parcel.writeList(webViewActions);
        parcel.writeMap(postbackParams);
        parcel.writeMap(launchParameters);
        // The flags are passed through to each nested action unchanged.
        parcel.writeParcelable(likeAction,flags);
        parcel.writeParcelable(shareAction,flags);
        parcel.writeParcelable(downloadAction,flags);
        // cardSwipeAction is written before infoBtnAction, matching the read order in the Parcel
        // constructor.
        parcel.writeParcelable(cardSwipeAction,flags);
        parcel.writeParcelable(infoBtnAction,flags);
        parcel.writeParcelable(closeBtnAction,flags);
        parcel.writeParcelable(backBtnAction,flags);
        parcel.writeParcelable(unsubscribeAction,flags);
        parcel.writeParcelable(bannerAction,flags);
        parcel.writeParcelable(titleAction,flags);
        parcel.writeParcelable(bodyAction,flags);
        parcel.writeParcelable(couponAction,flags);
        parcel.writeParcelable(contentButtonAction,flags);
        parcel.writeParcelable(videoPlayAction,flags);
        parcel.writeParcelable(videoPauseAction,flags);
        parcel.writeParcelable(videoFinishAction,flags);
        parcel.writeParcelable(webviewClickAction,flags);
        parcel.writeParcelable(webviewTextAction,flags);
        parcel.writeParcelable(webviewImageAction,flags);

    }

    /**
     * Returns 0 to report that the written contents hold no file descriptors needing special
     * handling.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getTargetAppPackageName() {
        return targetAppPackageName;
    }
    public void setTargetAppPackageName(String targetAppPackageName) {
        this.targetAppPackageName = targetAppPackageName;
    }
    /**
     * Returns the live map, so changes made by a caller alter this object and what a later
     * writeToParcel call writes.
     */
    public HashMap<String, String> getLaunchParameters() {
        return launchParameters;
    }
    public void setLaunchParameters(HashMap<String, String> launchParameters) {
        this.launchParameters = launchParameters;
    }
    public HashMap<String, String> getPostbackParams() {
        return postbackParams;
    }
    public void setPostbackParams(HashMap<String, String> postbackParams) {
        this.postbackParams = postbackParams;
    }
    /**
     * May return null both before setPostbackUrls is called and after a parcel round trip of a
     * null list.
     */
    public ArrayList<String> getPostbackUrls() {
        return postbackUrls;
    }
    public void setPostbackUrls(ArrayList<String> postbackUrls) {
        this.postbackUrls = postbackUrls;
    }
    public String getToolbarTitle() {
        return toolbarTitle;
    }
    public void setToolbarTitle(String toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
    }
    public String getShareText() {
        return shareText;
    }
    public void setShareText(String shareText) {
        this.shareText = shareText;
    }
    public Action getLikeAction() {
        return likeAction;
    }
    public void setLikeAction(Action likeAction) {
        this.likeAction = likeAction;
    }
    /**
     * Returns the live list; it is null for an object built with the no-arg constructor until
     * setCards runs, but never null after the Parcel constructor.
     */
    public List<Card> getCards() {
        return cards;
    }
    public void setCards(List<Card> cards) {
        this.cards = cards;
    }
    public int getEngagementOptions() {
        return engagementOptions;
    }
    public void setEngagementOptions(int engagementOptions) {
        this.engagementOptions = engagementOptions;
    }
    public boolean isShowInfoIcon() {
        return showInfoIcon;
    }
    public void setShowInfoIcon(boolean showInfoIcon) {
        this.showInfoIcon = showInfoIcon;
    }
    public List<WebViewCard> getWebViewCards() {
        return webViewCards;
    }
    public void setWebViewCards(List<WebViewCard> webViewCards) {
        this.webViewCards = webViewCards;
    }
    public List<WebViewAction> getWebViewActions() {
        return webViewActions;
    }
    public void setWebViewActions(List<WebViewAction> webViewActions) {
        this.webViewActions = webViewActions;
    }
    /**
     * Returns the raw int exactly as stored or read from the parcel; this class does not check it
     * against any set of allowed values.
     */
    public int getActionType() {
        return actionType;
    }
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
    public Action getShareAction() {
        return shareAction;
    }
    public void setShareAction(Action shareAction) {
        this.shareAction = shareAction;
    }
    public Action getDownloadAction() {
        return downloadAction;
    }
    public void setDownloadAction(Action downloadAction) {
        this.downloadAction = downloadAction;
    }
    public Action getInfoBtnAction() {
        return infoBtnAction;
    }
    public void setInfoBtnAction(Action infoBtnAction) {
        this.infoBtnAction = infoBtnAction;
    }
    public Action getCardSwipeAction() {
        return cardSwipeAction;
    }
    public void setCardSwipeAction(Action cardSwipeAction) {
        this.cardSwipeAction = cardSwipeAction;
    }
    public Action getCloseBtnAction() {
        return closeBtnAction;
    }
    public void setCloseBtnAction(Action closeBtnAction) {
        this.closeBtnAction = closeBtnAction;
    }
    public Action getBackBtnAction() {
        return backBtnAction;
    }
    public void setBackBtnAction(Action backBtnAction) {
        this.backBtnAction = backBtnAction;
    }
    public Action getUnsubscribeAction() {
        return unsubscribeAction;
    }
    public void setUnsubscribeAction(Action unsubscribeAction) {
        this.unsubscribeAction = unsubscribeAction;
    }

    public Action getBannerAction() {
        return bannerAction;
    }

    public void setBannerAction(Action bannerAction) {
        this.bannerAction = bannerAction;
    }

    public Action getTitleAction() {
        return titleAction;
    }

    public void setTitleAction(Action titleAction) {
        this.titleAction = titleAction;
    }

    public Action getBodyAction() {
        return bodyAction;
    }

    public void setBodyAction(Action bodyAction) {
        this.bodyAction = bodyAction;
    }

    public Action getCouponAction() {
        return couponAction;
    }

    public void setCouponAction(Action couponAction) {
        this.couponAction = couponAction;
    }

    public Action getContentButtonAction() {
        return contentButtonAction;
    }

    public void setContentButtonAction(Action contentButtonAction) {
        this.contentButtonAction = contentButtonAction;
    }

    public Action getVideoPlayAction() {
        return videoPlayAction;
    }

    public void setVideoPlayAction(Action videoPlayAction) {
        this.videoPlayAction = videoPlayAction;
    }

    public Action getVideoPauseAction() {
        return videoPauseAction;
    }

    public void setVideoPauseAction(Action videoPauseAction) {
        this.videoPauseAction = videoPauseAction;
    }

    public Action getVideoFinishAction() {
        return videoFinishAction;
    }

    public void setVideoFinishAction(Action videoFinishAction) {
        this.videoFinishAction = videoFinishAction;
    }

    public Action getWebviewClickAction() {
        return webviewClickAction;
    }

    public void setWebviewClickAction(Action webviewClickAction) {
        this.webviewClickAction = webviewClickAction;
    }

    public Action getWebviewTextAction() {
        return webviewTextAction;
    }

    public void setWebviewTextAction(Action webviewTextAction) {
        this.webviewTextAction = webviewTextAction;
    }

    public Action getWebviewImageAction() {
        return webviewImageAction;
    }

    public void setWebviewImageAction(Action webviewImageAction) {
        this.webviewImageAction = webviewImageAction;
    }

    /**
     * Builds the text from every field, using each nested object's own toString; null fields print
     * as the word null, and the string values are wrapped in single quotes.
     */
    @Override
    public String toString() {
        return "AdUnit{" +
                "showInfoIcon=" + showInfoIcon +
                ", engagementOptions=" + engagementOptions +
                ", toolbarTitle='" + toolbarTitle + '\'' +
                ", shareText='" + shareText + '\'' +
                ", likeAction=" + likeAction +
                ", shareAction=" + shareAction +
                ", downloadAction=" + downloadAction +
                ", infoBtnAction=" + infoBtnAction +
                ", cardSwipeAction=" + cardSwipeAction +
                ", closeBtnAction=" + closeBtnAction +
                ", backBtnAction=" + backBtnAction +
                ", unsubscribeAction=" + unsubscribeAction +
                ", bannerAction=" + bannerAction +
                ", titleAction=" + titleAction +
                ", bodyAction=" + bodyAction +
                ", couponAction=" + couponAction +
                ", contentButtonAction=" + contentButtonAction +
                ", videoPlayAction=" + videoPlayAction +
                ", videoPauseAction=" + videoPauseAction +
                ", videoFinishAction=" + videoFinishAction +
                ", webviewClickAction=" + webviewClickAction +
                ", webviewTextAction=" + webviewTextAction +
                ", webviewImageAction=" + webviewImageAction +
                ", webViewActions=" + webViewActions +
                ", cards=" + cards +
                ", webViewCards=" + webViewCards +
                ", postbackUrls=" + postbackUrls +
                ", postbackParams=" + postbackParams +
                ", launchParameters=" + launchParameters +
                ", targetAppPackageName='" + targetAppPackageName + '\'' +
                ", actionType=" + actionType +
                '}';
    }
}
