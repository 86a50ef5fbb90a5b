/*
 * Holds a web-based ad card: a title and URL, a list of WebViewAction entries, engagement options
 * and share text, per-event actions including a click on the web view, and launch and postback
 * data. It is filled through setters on an empty instance and moved between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor share one field order, which differs from
 * Card's, and they must be kept in step field by field.
 */
package in.mitenex.library.echoAdUnits.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Unlike Card it has no content constructors, so every value comes from setters or a Parcel.
 */
public class WebViewCard implements Parcelable{
    private String webViewTitle;
    private String webViewUrl;
    /**
     * After unparceling this is an ArrayList created by the Parcel constructor, never null.
     */
    private List<WebViewAction> webViewActions;
    private int engagementOptions;
    private String shareText;

    private Action likeAction;
    private Action cardSwipeAction;
    private Action shareAction;
    private Action downloadAction;
    private Action infoBtnAction;
    private Action closeBtnAction;
    private Action unsubscribeAction;
    private Action webviewClickAction;
    private HashMap<String, String> launchParameters;
    private String targetAppPackageName;
    private int actionType;
    private HashMap<String, String> postbackParameters;
    private ArrayList<String> postbackUrls;

    /**
     * Empty card for setter-based construction; the list, the maps and all actions stay null until
     * set.
     */
    public WebViewCard() {
    }

    public String getWebViewTitle() {
        return webViewTitle;
    }

    public void setWebViewTitle(String webViewTitle) {
        this.webViewTitle = webViewTitle;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }

    /**
     * Returns the stored list itself, so changes by the caller show up in this card and in its
     * next parcel.
     */
    public List<WebViewAction> getWebViewActions() {
        return webViewActions;
    }

    public void setWebViewActions(List<WebViewAction> webViewActions) {
        this.webViewActions = webViewActions;
    }

    public int getEngagementOptions() {
        return engagementOptions;
    }

    public void setEngagementOptions(int engagementOptions) {
        this.engagementOptions = engagementOptions;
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

    public Action getCardSwipeAction() {
        return cardSwipeAction;
    }

    public void setCardSwipeAction(Action cardSwipeAction) {
        this.cardSwipeAction = cardSwipeAction;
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

    public Action getWebviewClickAction() {
        return webviewClickAction;
    }

    public void setWebviewClickAction(Action webviewClickAction) {
        this.webviewClickAction = webviewClickAction;
    }

    public Action getCloseBtnAction() {
        return closeBtnAction;
    }

    public void setCloseBtnAction(Action closeBtnAction) {
        this.closeBtnAction = closeBtnAction;
    }

    public Action getInfoBtnAction() {
        return infoBtnAction;
    }

    public void setInfoBtnAction(Action infoBtnAction) {
        this.infoBtnAction = infoBtnAction;
    }

    public Action getUnsubscribeAction() {
        return unsubscribeAction;
    }

    public void setUnsubscribeAction(Action unsubscribeAction) {
        this.unsubscribeAction = unsubscribeAction;
    }

    public HashMap<String, String> getLaunchParameters() {
        return launchParameters;
    }

    public void setLaunchParameters(HashMap<String, String> launchParameters) {
        this.launchParameters = launchParameters;
    }

    public String getTargetAppPackageName() {
        return targetAppPackageName;
    }

    public void setTargetAppPackageName(String targetAppPackageName) {
        this.targetAppPackageName = targetAppPackageName;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public HashMap<String, String> getPostbackParameters() {
        return postbackParameters;
    }

    public void setPostbackParameters(HashMap<String, String> postbackParameters) {
        this.postbackParameters = postbackParameters;
    }

    public ArrayList<String> getPostbackUrls() {
        return postbackUrls;
    }

    public void setPostbackUrls(ArrayList<String> postbackUrls) {
        this.postbackUrls = postbackUrls;
    }

    /**
     * Reads in writeToParcel's order, starting with engagementOptions; any change to one method's
     * order must be mirrored in the other.
     */
    protected WebViewCard(Parcel in) {
        // readList adds into a list it is handed, so the list must exist before the read at the
        // webViewActions position.
        webViewActions = new ArrayList<WebViewAction>();
        engagementOptions = in.readInt();
        webViewTitle = in.readString();
        webViewUrl = in.readString();
        shareText = in.readString();
        // Elements are read with WebViewAction's class loader, so whatever writeList stored must
        // be loadable from it.
        in.readList(webViewActions, WebViewAction.class.getClassLoader());
        likeAction = in.readParcelable(Action.class.getClassLoader());
        shareAction = in.readParcelable(Action.class.getClassLoader());
        downloadAction = in.readParcelable(Action.class.getClassLoader());
        infoBtnAction = in.readParcelable(Action.class.getClassLoader());
        cardSwipeAction = in.readParcelable(Action.class.getClassLoader());
        closeBtnAction = in.readParcelable(Action.class.getClassLoader());
        unsubscribeAction = in.readParcelable(Action.class.getClassLoader());
        webviewClickAction = in.readParcelable(Action.class.getClassLoader());
        // Creating the maps here, between the action reads and their readMap calls, consumes
        // nothing from the stream, so it does not shift the field order; it does leave both maps
        // non-null after unparceling.
        launchParameters = new HashMap<String, String>();
        postbackParameters = new HashMap<String, String>();
        targetAppPackageName = in.readString();
        in.readMap(launchParameters, String.class.getClassLoader());
        actionType = in.readInt();
        in.readMap(postbackParameters, String.class.getClassLoader());
        // createStringArrayList returns null when a null list was written, so postbackUrls can
        // still be null.
        postbackUrls = in.createStringArrayList();
    }

    /**
     * Required by the Parcelable contract; Android uses it to recreate single web view cards and
     * arrays of them.
     */
    public static final Creator<WebViewCard> CREATOR = new Creator<WebViewCard>() {
        @Override
        public WebViewCard createFromParcel(Parcel in) {
            return new WebViewCard(in);
        }

        @Override
        public WebViewCard[] newArray(int size) {
            return new WebViewCard[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0, reporting no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the format the Parcel constructor reads; engagementOptions goes first, and
        // webViewActions goes through writeList, which stores each element with Parcel.writeValue.
        dest.writeInt(engagementOptions);
        dest.writeString(webViewTitle);
        dest.writeString(webViewUrl);
        dest.writeString(shareText);
        dest.writeList(webViewActions);
        dest.writeParcelable(likeAction, flags);
        dest.writeParcelable(shareAction, flags);
        dest.writeParcelable(downloadAction, flags);
        dest.writeParcelable(infoBtnAction, flags);
        dest.writeParcelable(cardSwipeAction, flags);
        dest.writeParcelable(closeBtnAction, flags);
        dest.writeParcelable(unsubscribeAction, flags);
        dest.writeParcelable(webviewClickAction, flags);
        dest.writeString(targetAppPackageName);
        dest.writeMap(launchParameters);
        dest.writeInt(actionType);
        dest.writeMap(postbackParameters);
        dest.writeStringList(postbackUrls);
    }

    @Override
    public String toString() {
        // Prints every field; webViewActions appears through each element's toString, and null
        // fields print as null.
        return "WebViewCard{" +
                "webViewTitle='" + webViewTitle + '\'' +
                ", webViewUrl='" + webViewUrl + '\'' +
                ", webViewActions=" + webViewActions +
                ", engagementOptions=" + engagementOptions +
                ", shareText='" + shareText + '\'' +
                ", likeAction=" + likeAction +
                ", shareAction=" + shareAction +
                ", downloadAction=" + downloadAction +
                ", infoBtnAction=" + infoBtnAction +
                ", cardSwipeAction=" + cardSwipeAction +
                ", closeBtnAction=" + closeBtnAction +
                ", unsubscribeAction=" + unsubscribeAction +
                ", webviewClickAction=" + webviewClickAction +
                ", launchParameters=" + launchParameters +
                ", targetAppPackageName='" + targetAppPackageName + '\'' +
                ", actionType=" + actionType +
                ", postbackParameters=" + postbackParameters +
                ", postbackUrls=" + postbackUrls +
                '}';
    }
}
