/*
 * Parcelable holder for one toolbar item, so it can travel in intents and saved state. The parcel
 * constructor reads icon, title and action in the order writeToParcel writes them. Changing one
 * order without the other garbles every field after the change.
 */
package in.mitenex.library.echoAdUnits.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A toolbar item of a web view card: an icon (cached image path), a title and its action.
 */
public class WebViewAction implements Parcelable {

    private String icon;
    private String title;
    private Action action;

    public WebViewAction() {
    }

    protected WebViewAction(Parcel in) {
        icon = in.readString();
        title = in.readString();
        // Action's class loader lets the nested Parcelable's class be found when unparceling.
        action = in.readParcelable(Action.class.getClassLoader());
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(title);
        // A null action is written as a null marker and read back as null.
        dest.writeParcelable(action, flags);
    }

    /**
     * Parcelable requires this public static field named CREATOR to rebuild instances.
     */
    public static final Creator<WebViewAction> CREATOR = new Creator<WebViewAction>() {
        @Override
        public WebViewAction createFromParcel(Parcel in) {
            return new WebViewAction(in);
        }

        @Override
        public WebViewAction[] newArray(int size) {
            return new WebViewAction[size];
        }
    };
}
