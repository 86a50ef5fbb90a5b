/*
 * Holds the content and click actions of one ad card and carries them between Android components
 * as a Parcelable. Values come in through the constructors and setters and go out through the
 * getters. writeToParcel and the Parcel constructor must walk the fields in exactly the same order
 * and with matching types, because a Parcel has no field names and any mismatch shifts every later
 * read. Each image can be given either as a Bitmap or as a path, and the FromPath getters prefer
 * the path, loading it through Utility's cache. Engagement, lifecycle, video, launch and postback
 * data are filled only by setters or from a Parcel.
 */
package in.mitenex.library.echoAdUnits.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import in.mitenex.library.echoAdUnits.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every field is mutable and may be null or 0, and no constructor or setter validates what it is
 * given.
 */
public class Card implements Parcelable {
    /**
     * Card type code taken by the generic constructors; the title-and-description constructors
     * leave it at 0.
     */
    private int type;
    private Action bannerAction;

    /**
     * When non-null, this path takes precedence over contentBanner in getContentBannerFromPath.
     */
    private String contentBannerPath;
    private Bitmap contentBanner;

    private Action titleAction;
    private String contentTitle;

    private Action bodyAction;
    private String contentBody;

    /**
     * Filled from offerText by the generic constructors; couponButtonText is separate and is never
     * set by any constructor here.
     */
    private String couponText;

    private Action couponAction;

    /**
     * Filled from offerBtnText by the generic constructors.
     */
    private String contentButtonText;
    private Bitmap contentButtonImage;
    private String contentButtonImagePath;
    private Action contentButtonAction;

    /**
     * As ints these default to 0, which equals ALIGN_CENTER, when never set.
     */
    private int contentButtonAlignment;
    private int contentImageAlignment;

    private String couponButtonText;
    //0->center, 1->Left, 2->Right
    private int couponButtonAlignment;

    //Engagement actions and share text
    // Actions: 0->None, 1->Like, 2->Share, 4->Download
    private int engagementOptions;
    private String shareText;
    private Action likeAction;

    /**
     * These are the same codes listed above for couponButtonAlignment.
     */
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;

    //Engagement
    public static final int LIKE_ACTION = 1;
    /**
     * The engagement codes are distinct powers of two, so a bitwise OR such as LIKE_ACTION |
     * SHARE_ACTION = 3 never equals a single code.
     */
    public static final int SHARE_ACTION = 2;
    public static final int DOWNLOAD_ACTION = 4;

    /**
     * No constructor sets these actions, so they stay null until a setter or the Parcel
     * constructor fills them.
     */
    private Action shareAction;
    private Action downloadAction;
    private Action infoBtnAction;
    private Action cardSwipeAction;
    private Action closeBtnAction;
    private Action unsubscribeAction;
    private Action videoPlayAction;
    private Action videoPauseAction;
    private Action videoFinishAction;

    /**
     * Launch and postback data is likewise set only through setters or read from a Parcel.
     */
    private HashMap<String, String> launchParameters;
    private String targetAppPackageName;
    private int actionType;
    private HashMap<String, String> postbackParameters;
    private ArrayList<String> postbackUrls;
    //new card with Title, Description and Image
    public Card(String imagePath, String title, String desc) {
        // Only the banner path, title and body are set; type stays 0 and every action stays null.
        this.contentBannerPath = imagePath;
        this.contentTitle = title;
        this.contentBody = desc;
    }

    public Card(Bitmap bitmap, String title, String desc) {
        // Same as the path constructor but with an in-memory banner, so getContentBannerFromPath
        // returns this bitmap as long as no path is set later.
        this.contentBanner = bitmap;
        this.contentTitle = title;
        this.contentBody = desc;
    }

    /**
     * Empty card for setter-based construction; every field starts null or 0.
     */
    public Card() {
    }

    //Generic Card
    public Card(int type, Bitmap bannerImage, String contentTitle, String contentBody, String offerText, String offerBtnText, String bannerAction, String titleAction, String bodyAction, String offerBtnAction, String offerAction) {
        // Offer text maps to couponText and offer button text to contentButtonText, while
        // couponButtonText and every alignment keep their defaults.
        this.type = type;
        this.contentBanner = bannerImage;
        this.contentTitle = contentTitle;
        this.contentBody = contentBody;
        this.couponText = offerText;
        this.contentButtonText = offerBtnText;

        // Each action string is wrapped in a new deep-link Action, even when
        // the string is null. The engagement, lifecycle and video actions are left null.
        this.bannerAction = new Action(bannerAction, Action.URL_ACTION_TYPE_DEEP_LINK);
        this.titleAction = new Action(titleAction, Action.URL_ACTION_TYPE_DEEP_LINK);
        this.bodyAction = new Action(bodyAction, Action.URL_ACTION_TYPE_DEEP_LINK);
        this.contentButtonAction = new Action(offerBtnAction, Action.URL_ACTION_TYPE_DEEP_LINK);
        this.couponAction = new Action(offerAction, Action.URL_ACTION_TYPE_DEEP_LINK);
    }

    /**
     * Identical to the Bitmap generic constructor except that the banner is kept as a path, so it
     * is loaded only when getContentBannerFromPath is called.
     */
    public Card(int type, String bannerImagePath, String contentTitle, String contentBody, String offerText, String offerBtnText, String bannerAction, String titleAction, String bodyAction, String offerBtnAction, String offerAction) {
        this.type = type;
        this.contentBannerPath = bannerImagePath;
        this.contentTitle = contentTitle;
        this.contentBody = contentBody;
        this.couponText = offerText;
        this.contentButtonText = offerBtnText;

        this.bannerAction = new Action(bannerAction, Action.URL_ACTION_TYPE_DEEP_LINK);
        this.titleAction = new Action(titleAction, Action.URL_ACTION_TYPE_DEEP_LINK);
        this.bodyAction = new Action(bodyAction, Action.URL_ACTION_TYPE_DEEP_LINK);
        this.contentButtonAction = new Action(offerBtnAction, Action.URL_ACTION_TYPE_DEEP_LINK);
        this.couponAction = new Action(offerAction, Action.URL_ACTION_TYPE_DEEP_LINK);
    }

    /**
     * Rebuilds a card by reading fields in the exact order writeToParcel wrote them; adding,
     * removing or moving a field in one method without the other corrupts every value after it.
     */
    protected Card(Parcel in) {
        // readMap fills a map it is handed rather than returning one, so both maps must exist
        // before their reads; as a result they are never null after unparceling.
        launchParameters = new HashMap<>();
        postbackParameters = new HashMap<>();
        type = in.readInt();
        contentBannerPath = in.readString();
        // readParcelable gives back null where writeParcelable was handed null, so absent bitmaps
        // and actions round-trip as null.
        contentBanner = in.readParcelable(Bitmap.class.getClassLoader());
        // Each Action is read with Action's class loader so that the class name recorded by
        // writeParcelable can be resolved.
        bannerAction = in.readParcelable(Action.class.getClassLoader());
        contentTitle = in.readString();
        titleAction = in.readParcelable(Action.class.getClassLoader());
        contentBody = in.readString();
        bodyAction = in.readParcelable(Action.class.getClassLoader());
        couponText = in.readString();
        couponButtonText = in.readString();
        couponButtonAlignment = in.readInt();
        couponAction = in.readParcelable(Action.class.getClassLoader());
        contentButtonText = in.readString();
        contentButtonImage = in.readParcelable(Bitmap.class.getClassLoader());
        contentButtonAlignment = in.readInt();
        contentImageAlignment = in.readInt();
        contentButtonImagePath = in.readString();
        contentButtonAction = in.readParcelable(Action.class.getClassLoader());
        engagementOptions = in.readInt();
        shareText = in.readString();
        targetAppPackageName = in.readString();
        // String's class loader is the bootstrap loader, which is enough to rebuild string keys
        // and values.
        in.readMap(launchParameters, String.class.getClassLoader());
        actionType = in.readInt();
        in.readMap(postbackParameters, String.class.getClassLoader());
        // createStringArrayList returns null when a null list was written, so postbackUrls, unlike
        // the two maps, can come back null.
        postbackUrls = in.createStringArrayList();
        likeAction = in.readParcelable(Action.class.getClassLoader());
        shareAction = in.readParcelable(Action.class.getClassLoader());
        downloadAction = in.readParcelable(Action.class.getClassLoader());
        infoBtnAction = in.readParcelable(Action.class.getClassLoader());
        cardSwipeAction = in.readParcelable(Action.class.getClassLoader());
        closeBtnAction = in.readParcelable(Action.class.getClassLoader());
        unsubscribeAction = in.readParcelable(Action.class.getClassLoader());
        videoPlayAction = in.readParcelable(Action.class.getClassLoader());
        videoPauseAction = in.readParcelable(Action.class.getClassLoader());
        videoFinishAction = in.readParcelable(Action.class.getClassLoader());
    }

    /**
     * Required by the Parcelable contract; Android uses it to recreate single cards and card
     * arrays from a Parcel.
     */
    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, the only code that reads this stream.
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            // Returns an array of nulls for the caller to fill.
            return new Card[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0, reporting no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format Card(Parcel) reads; a new field must go at the same
        // position in both methods, and flags are passed on unchanged to each nested Parcelable.
        dest.writeInt(type);
        dest.writeString(contentBannerPath);
        dest.writeParcelable(contentBanner, flags);
        dest.writeParcelable(bannerAction, flags);
        dest.writeString(contentTitle);
        dest.writeParcelable(titleAction, flags);
        dest.writeString(contentBody);
        dest.writeParcelable(bodyAction, flags);
        dest.writeString(couponText);
        dest.writeString(couponButtonText);
        dest.writeInt(couponButtonAlignment);
        dest.writeParcelable(couponAction, flags);
        dest.writeString(contentButtonText);
        dest.writeParcelable(contentButtonImage, flags);
        dest.writeInt(contentButtonAlignment);
        dest.writeInt(contentImageAlignment);
        dest.writeString(contentButtonImagePath);
        dest.writeParcelable(contentButtonAction, flags);
        dest.writeInt(engagementOptions);
        dest.writeString(shareText);
        dest.writeString(targetAppPackageName);
        dest.writeMap(launchParameters);
        dest.writeInt(actionType);
        dest.writeMap(postbackParameters);
        dest.writeStringList(postbackUrls);
        dest.writeParcelable(likeAction, flags);
        dest.writeParcelable(shareAction, flags);
        dest.writeParcelable(downloadAction, flags);
        dest.writeParcelable(infoBtnAction, flags);
        dest.writeParcelable(cardSwipeAction, flags);
        dest.writeParcelable(closeBtnAction, flags);
        dest.writeParcelable(unsubscribeAction, flags);
        dest.writeParcelable(videoPlayAction, flags);
        dest.writeParcelable(videoPauseAction, flags);
        dest.writeParcelable(videoFinishAction, flags);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContentBannerPath() {
        return contentBannerPath;
    }

    /**
     * A non-null path overrides any stored bitmap in getContentBannerFromPath.
     */
    public void setContentBannerPath(String contentBannerPath) {
        this.contentBannerPath = contentBannerPath;
    }

    public Bitmap getContentBanner() {
        return contentBanner;
    }

    /**
     * Setting a bitmap does not clear contentBannerPath, so getContentBannerFromPath keeps loading
     * from the path while one is set.
     */
    public void setContentBanner(Bitmap contentBanner) {
        this.contentBanner = contentBanner;
    }

    /**
     * Prefers the path: when contentBannerPath is non-null the result is whatever
     * Utility.loadImageFromCache returns for it, and contentBanner is ignored even if set. Only
     * with a null path is the stored bitmap returned, which is itself null for a card built from
     * an empty constructor.
     */
    public Bitmap getContentBannerFromPath() {
        if (this.contentBannerPath != null) {
            return Utility.loadImageFromCache(contentBannerPath);
        }
        return contentBanner;
    }

    public Action getBannerAction() {
        return bannerAction;
    }

    public void setBannerAction(Action bannerAction) {
        this.bannerAction = bannerAction;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public Action getTitleAction() {
        return titleAction;
    }

    public void setTitleAction(Action titleAction) {
        this.titleAction = titleAction;
    }

    public String getContentBody() {
        return contentBody;
    }

    public void setContentBody(String contentBody) {
        this.contentBody = contentBody;
    }

    public Action getBodyAction() {
        return bodyAction;
    }

    public void setBodyAction(Action bodyAction) {
        this.bodyAction = bodyAction;
    }

    public String getCouponText() {
        return couponText;
    }

    public void setCouponText(String couponText) {
        this.couponText = couponText;
    }

    public String getCouponButtonText() {
        return couponButtonText;
    }

    public void setCouponButtonText(String couponButtonText) {
        this.couponButtonText = couponButtonText;
    }

    public Action getCouponAction() {
        return couponAction;
    }

    public void setCouponAction(Action couponAction) {
        this.couponAction = couponAction;
    }

    public String getContentButtonText() {
        return contentButtonText;
    }

    public void setContentButtonText(String contentButtonText) {
        this.contentButtonText = contentButtonText;
    }

    public Bitmap getContentButtonImage() {
        return contentButtonImage;
    }

    /**
     * Like setContentBanner, this leaves contentButtonImagePath in place, and that path still wins
     * in getContentButtonImageFromPath.
     */
    public void setContentButtonImage(Bitmap contentButtonImage) {
        this.contentButtonImage = contentButtonImage;
    }

    public String getContentButtonImagePath() {
        return contentButtonImagePath;
    }

    public void setContentButtonImagePath(String contentButtonImagePath) {
        this.contentButtonImagePath = contentButtonImagePath;
    }

    /**
     * Same rule as getContentBannerFromPath: a non-null contentButtonImagePath means the cached
     * image is returned in place of contentButtonImage.
     */
    public Bitmap getContentButtonImageFromPath() {
        if (this.contentButtonImagePath != null) {
            return Utility.loadImageFromCache(contentButtonImagePath);
        }
        return contentButtonImage;
    }

    public Action getContentButtonAction() {
        return contentButtonAction;
    }

    public void setContentButtonAction(Action contentButtonAction) {
        this.contentButtonAction = contentButtonAction;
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
     * Returned as stored, with no check against the LIKE_ACTION, SHARE_ACTION and DOWNLOAD_ACTION
     * codes.
     */
    public int getEngagementOptions() {
        return engagementOptions;
    }

    public void setEngagementOptions(int engagementOptions) {
        this.engagementOptions = engagementOptions;
    }

    public int getCouponButtonAlignment() {
        return couponButtonAlignment;
    }

    public void setCouponButtonAlignment(int couponButtonAlignment) {
        this.couponButtonAlignment = couponButtonAlignment;
    }

    public int getContentButtonAlignment() {
        return contentButtonAlignment;
    }

    public void setContentButtonAlignment(int contentButtonAlignment) {
        this.contentButtonAlignment = contentButtonAlignment;
    }

    public int getContentImageAlignment() {
        return contentImageAlignment;
    }

    public void setContentImageAlignment(int contentImageAlignment) {
        this.contentImageAlignment = contentImageAlignment;
    }

    public String getTargetAppPackageName() {
        return targetAppPackageName;
    }

    public void setTargetAppPackageName(String targetAppPackageName) {
        this.targetAppPackageName = targetAppPackageName;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller that changes it changes this card and
     * what it next writes to a Parcel.
     */
    public HashMap<String, String> getLaunchParameters() {
        return launchParameters;
    }

    public void setLaunchParameters(HashMap<String, String> launchParameters) {
        this.launchParameters = launchParameters;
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

    public Action getCardSwipeAction() {
        return cardSwipeAction;
    }

    public void setCardSwipeAction(Action cardSwipeAction) {
        this.cardSwipeAction = cardSwipeAction;
    }

    public Action getInfoBtnAction() {
        return infoBtnAction;
    }

    public void setInfoBtnAction(Action infoBtnAction) {
        this.infoBtnAction = infoBtnAction;
    }

    public Action getCloseBtnAction() {
        return closeBtnAction;
    }

    public void setCloseBtnAction(Action closeBtnAction) {
        this.closeBtnAction = closeBtnAction;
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

    public Action getUnsubscribeAction() {
        return unsubscribeAction;
    }

    public void setUnsubscribeAction(Action unsubscribeAction) {
        this.unsubscribeAction = unsubscribeAction;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    /**
     * Also the live map, not a copy.
     */
    public HashMap<String, String> getPostbackParameters() {
        return postbackParameters;
    }

    public void setPostbackParameters(HashMap<String, String> postbackParameters) {
        this.postbackParameters = postbackParameters;
    }

    /**
     * Also the live list; it may be null when none was set or when a null list was parceled.
     */
    public ArrayList<String> getPostbackUrls() {
        return postbackUrls;
    }

    public void setPostbackUrls(ArrayList<String> postbackUrls) {
        this.postbackUrls = postbackUrls;
    }

    @Override
    public String toString() {
        // Lists every field; bitmaps, actions and collections appear through their own toString,
        // and null fields print as null.
        return "Card{" +
                "type=" + type +
                ", contentBannerPath='" + contentBannerPath + '\'' +
                ", contentBanner=" + contentBanner +
                ", bannerAction=" + bannerAction +
                ", contentTitle='" + contentTitle + '\'' +
                ", titleAction=" + titleAction +
                ", contentBody='" + contentBody + '\'' +
                ", bodyAction=" + bodyAction +
                ", couponText='" + couponText + '\'' +
                ", couponButtonText='" + couponButtonText + '\'' +
                ", couponButtonAlignment=" + couponButtonAlignment +
                ", couponAction=" + couponAction +
                ", contentButtonText='" + contentButtonText + '\'' +
                ", contentButtonImage=" + contentButtonImage +
                ", contentButtonAlignment=" + contentButtonAlignment +
                ", contentImageAlignment=" + contentImageAlignment +
                ", contentButtonImagePath='" + contentButtonImagePath + '\'' +
                ", contentButtonAction=" + contentButtonAction +
                ", engagementOptions=" + engagementOptions +
                ", shareText='" + shareText + '\'' +
                ", likeAction=" + likeAction +
                ", shareAction=" + shareAction +
                ", downloadAction=" + downloadAction +
                ", infoBtnAction=" + infoBtnAction +
                ", cardSwipeAction=" + cardSwipeAction +
                ", closeBtnAction=" + closeBtnAction +
                ", unsubscribeAction=" + unsubscribeAction +
                ", videoPlayAction=" + videoPlayAction +
                ", videoPauseAction=" + videoPauseAction +
                ", videoFinishAction=" + videoFinishAction +
                ", launchParameters=" + launchParameters +
                ", targetAppPackageName='" + targetAppPackageName + '\'' +
                ", actionType=" + actionType +
                ", postbackParameters=" + postbackParameters +
                ", postbackUrls=" + postbackUrls +
                '}';
    }
}
