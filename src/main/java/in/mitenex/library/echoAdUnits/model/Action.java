/*
 * Describes what an ad element does when triggered: a URL with a type code for how to open it,
 * plus an optional target package, launch parameters, postback URLs and postback parameters. Each
 * optional value is paired with a boolean that says whether to use it. The class implements
 * Parcelable so instances can cross Android component boundaries, which requires writeToParcel and
 * the Parcel constructor to handle the fields in exactly the same order.
 */
package in.mitenex.library.echoAdUnits.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Model class representing an action on ad unit.
 */
public class Action implements Parcelable {

    /**
     * <h1>URL_ACTION_TYPE_DEEP_LINK</h1>
     * <p>
     * The URL given in {@link #url} is a deep-link.
     */
    public static final int URL_ACTION_TYPE_DEEP_LINK = 1;

    /**
     * <h1>URL_ACTION_TYPE_BROWSER_LINK</h1>
     * <p>
     * The URL given in {@link #url} is a browser link.
     */
    public static final int URL_ACTION_TYPE_BROWSER_LINK = 2;

    /**
     * <h1>URL_ACTION_TYPE_ACTIVITY_LINK</h1>
     * <p>
     * The URL given in {@link #url} is an activity link.
     */
    public static final int URL_ACTION_TYPE_ACTIVITY_LINK = 3;

    /**
     * The URL of action to be fired.
     */
    private String url;

    /**
     * Expected to hold one of the URL_ACTION_TYPE_ constants; the no-argument constructor leaves
     * it 0, which matches none of them.
     */
    private int urlActionType;

    /**
     * The package name of target app.
     */
    private String targetAppPackageName;

    /**
     * Flag to use above package name.
     */
    private boolean useTargetApp;

    /**
     * Parameters to be sent to target activity.
     */
    private HashMap<String, String> launchParameters;

    /**
     * Flag to use above launch parameters.
     */
    private boolean useLaunchParams;

    /**
     * Set of postback URLs.
     */
    private ArrayList<String> postbackUrls;

    /**
     * Flag to use above postback URLs.
     */
    private boolean usePostbackUrls;

    /**
     * Postback parameters.
     */
    private HashMap<String, String> postbackParameters;

    /**
     * Flag to use above postback parameters.
     */
    private boolean usePostbackParams;

    /**
     * Leaves every field at its default: null references, false flags and an action type of 0.
     */
    public Action() {
        super();
    }

    /**
     * Sets only the URL and its type; all four use flags stay false.
     */
    public Action(String url, int urlActionType) {
        this.url = url;
        this.urlActionType = urlActionType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getUrlActionType() {
        return urlActionType;
    }

    public void setUrlActionType(int urlActionType) {
        this.urlActionType = urlActionType;
    }

    /**
     * None of the flag getters checks its value here, so a flag can be true while its matching
     * field is null.
     */
    public boolean useTargetApp() {
        return useTargetApp;
    }

    public void setUseTargetApp(boolean useTargetApp) {
        this.useTargetApp = useTargetApp;
    }

    public String getTargetAppPackageName() {
        return targetAppPackageName;
    }

    public void setTargetAppPackageName(String targetAppPackageName) {
        this.targetAppPackageName = targetAppPackageName;
    }

    public boolean useLaunchParams() {
        return useLaunchParams;
    }

    public void setUseLaunchParams(boolean useLaunchParams) {
        this.useLaunchParams = useLaunchParams;
    }

    public HashMap<String, String> getLaunchParameters() {
        return launchParameters;
    }

    public void setLaunchParameters(HashMap<String, String> launchParameters) {
        this.launchParameters = launchParameters;
    }

    public boolean usePostbackUrls() {
        return usePostbackUrls;
    }

    public void setUsePostbackUrls(boolean usePostbackUrls) {
        this.usePostbackUrls = usePostbackUrls;
    }

    public ArrayList<String> getPostbackUrls() {
        return postbackUrls;
    }

    public void setPostbackUrls(ArrayList<String> postbackUrls) {
        this.postbackUrls = postbackUrls;
    }

    public HashMap<String, String> getPostbackParameters() {
        return postbackParameters;
    }

    public void setPostbackParameters(HashMap<String, String> postbackParameters) {
        this.postbackParameters = postbackParameters;
    }

    public boolean usePostbackParams() {
        return usePostbackParams;
    }

    public void setUsePostbackParams(boolean usePostbackParams) {
        this.usePostbackParams = usePostbackParams;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; adding, removing or reordering a
     * field in one method without the other makes every later read take the wrong bytes. Both maps
     * are created first because Parcel.readMap fills a map it is given instead of returning one.
     */
    protected Action(Parcel in) {
        postbackParameters = new HashMap<>();
        launchParameters = new HashMap<>();

        url = in.readString();
        urlActionType = in.readInt();
        targetAppPackageName = in.readString();
        // Booleans travel as ints, and only 1 reads back as true.
        useTargetApp = in.readInt() == 1;
        // Uses the String class loader because the map values are strings.
        in.readMap(launchParameters, String.class.getClassLoader());
        useLaunchParams = in.readInt() == 1;
        postbackUrls = in.createStringArrayList();
        usePostbackUrls = in.readInt() == 1;
        in.readMap(postbackParameters, String.class.getClassLoader());
        usePostbackParams = in.readInt() == 1;
    }

    /**
     * A return of 0 tells Android that the parcelled content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(urlActionType);
        dest.writeString(targetAppPackageName);
        // Writes 1 or 0 to match the constructor's comparison with 1.
        dest.writeInt(useTargetApp ? 1 : 0);
        dest.writeMap(launchParameters);
        dest.writeInt(useLaunchParams ? 1 : 0);
        dest.writeStringList(postbackUrls);
        dest.writeInt(usePostbackUrls ? 1 : 0);
        dest.writeMap(postbackParameters);
        dest.writeInt(usePostbackParams ? 1 : 0);
    }

    /**
     * Android finds this public static CREATOR to rebuild Action objects from a Parcel; newArray
     * returns an array of nulls of the requested size.
     */
    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    /**
     * Lists every field; the maps and the list print through their own toString, and null fields
     * print as "null".
     */
    @Override
    public String toString() {
        return "Action{" +
                "url='" + url + '\'' +
                ", urlActionType=" + urlActionType +
                ", targetAppPackageName=" + targetAppPackageName +
                ", useTargetApp=" + useTargetApp +
                ", launchParameters=" + launchParameters +
                ", useLaunchParams=" + useLaunchParams +
                ", postbackUrls=" + postbackUrls +
                ", usePostbackUrls=" + usePostbackUrls +
                ", postbackParameters=" + postbackParameters +
                ", usePostbackParams=" + usePostbackParams +
                '}';
    }
}
