/*
 * Static helpers for the ad-unit library, sharing two pieces of static state set by the host. Rx
 * has its nested classes searched by reflection to turn resource names into ids. eventListener has
 * its onEvent called by reflection for every event; after that, each postback URL gets a
 * background GET with the postback parameters. getResolvedAction merges an action with card, web
 * view card and builder defaults, and OpenAppOrBrowserFromUrl turns such an action into an intent.
 * The remaining methods convert images, JSON and keys and check or request runtime permissions.
 */
package in.mitenex.library.echoAdUnits;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.ImageView;

import in.mitenex.library.echoAdUnits.builder.MultiCardUnitBuilder;
import in.mitenex.library.echoAdUnits.model.Action;
import in.mitenex.library.echoAdUnits.model.Card;
import in.mitenex.library.echoAdUnits.model.WebViewCard;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the library: the host app's R class, event reporting with postbacks, action
 * resolution and opening, images and permissions.
 */
public class Utility {

    private static final String TAG = "Utility";
    /**
     * Passed to requestPermissions; the answer comes back to the activity's
     * onRequestPermissionsResult under this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 7301;

    /**
     * The host app's R class, set by EchoAdUnitBuilder.setRxClass; null means the library's own R.
     */
    public static Class<?> Rx;

    /**
     * The caller's class whose static onEvent(Context, int, Object...) receives every event.
     */
    private static Class<?> eventListener;

    public static void setRxClass(Class<?> rxClass) {
        Rx = rxClass;
    }

    public static int getRxLayout(String name) {
        return getRxResource("layout", name);
    }

    public static int getRxID(String name) {
        return getRxResource("id", name);
    }

    /**
     * Looks for the public nested class of Rx named after the type, such as layout or id, and
     * reads its static int field; getRxID("title") reads field title of Rx's nested id class. Any
     * reflection failure is logged and, like a missing class, ends in 0, which is never a valid
     * resource id.
     */
    private static int getRxResource(String type, String name) {
        try {
            for (Class<?> inner : Rx.getClasses()) {
                if (inner.getSimpleName().equals(type)) {
                    return inner.getField(name).getInt(null);
                }
            }
        } catch (Exception e) {
            Logger.LogException(TAG, e);
        }
        Logger.Log("e", TAG, "No " + type + " named " + name + " in " + Rx);
        return 0;
    }

    public static void setEventListener(Class<?> clazz) {
        eventListener = clazz;
    }

    /**
     * The overloads differ only in what ends up in the values array handed to the listener: one
     * boxed value, or hitType followed by extra.
     */
    public static void sendEvent(Context context, int type, boolean value, ArrayList<String> postbackUrls, HashMap<String, String> postbackParams) {
        dispatch(context, type, postbackUrls, postbackParams, value);
    }

    public static void sendEvent(Context context, int type, int value, ArrayList<String> postbackUrls, HashMap<String, String> postbackParams) {
        dispatch(context, type, postbackUrls, postbackParams, value);
    }

    public static void sendEvent(Context context, int type, String value, ArrayList<String> postbackUrls, HashMap<String, String> postbackParams) {
        dispatch(context, type, postbackUrls, postbackParams, value);
    }

    public static void sendEvent(Context context, int type, int hitType, String extra, ArrayList<String> postbackUrls, HashMap<String, String> postbackParams) {
        dispatch(context, type, postbackUrls, postbackParams, hitType, extra);
    }

    /**
     * The listener is called first and its failure is only logged, so postbacks are still
     * requested; with no listener set, only the postbacks happen.
     */
    private static void dispatch(Context context, int type, ArrayList<String> postbackUrls, HashMap<String, String> postbackParams, Object... values) {
        Logger.Log("d", TAG, "sendEvent: type " + type);
        if (eventListener != null) {
            try {
                // Only a public method with exactly these parameter types is found; an Object...
                // parameter compiles to Object[] and matches. It must be static, because it is
                // invoked with a null receiver.
                Method onEvent = eventListener.getMethod("onEvent", Context.class, int.class, Object[].class);
                // context, type and values become the three arguments, so the listener receives
                // the values as one array.
                onEvent.invoke(null, context, type, values);
            } catch (Exception e) {
                Logger.LogException(TAG, e);
            }
        }
        if (postbackUrls != null) {
            for (String postbackUrl : postbackUrls) {
                requestPostback(postbackUrl, postbackParams);
            }
        }
    }

    /**
     * Builds the request URL on the calling thread and sends it on a pool thread without waiting;
     * nothing is returned and failures are only logged. A null or empty URL is skipped.
     */
    private static void requestPostback(String postbackUrl, HashMap<String, String> postbackParams) {
        if (postbackUrl == null || postbackUrl.isEmpty()) {
            return;
        }
        Uri.Builder uri = Uri.parse(postbackUrl).buildUpon();
        if (postbackParams != null) {
            for (Map.Entry<String, String> param : postbackParams.entrySet()) {
                // Added as encoded query parameters after any query the URL already has; a URL
                // ending in /p with {id=7}, for example, becomes /p?id=7.
                uri.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        final String request = uri.build().toString();
        // AsyncTask's shared pool keeps the network call off the caller's thread, which may be the
        // main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(request).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    Logger.Log("d", TAG, "postback " + request + " -> " + connection.getResponseCode());
                    // For a status of 400 or more, getInputStream throws and the failure is
                    // logged; the body itself is closed unread.
                    InputStream body = connection.getInputStream();
                    body.close();
                } catch (Exception e) {
                    Logger.LogException(TAG, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * A copy of own, else of fallback (null when both are null). Postback URLs and parameters,
     * target package and launch parameters come from that action where its use-flag is set, else
     * from the card or web view card, else from the builder; so does an unset action type.
     */
    public static Action getResolvedAction(Action own, Action fallback, MultiCardUnitBuilder builder, Card card, WebViewCard webViewCard) {
        Action source = own != null ? own : fallback;
        if (source == null) {
            return null;
        }

        ArrayList<String> urls = null;
        HashMap<String, String> params = null;
        HashMap<String, String> launchParams = null;
        String targetPackage = null;
        int actionType = 0;
        // card's values win; webViewCard is consulted only when card is null, and with neither the
        // values stay null and 0.
        if (card != null) {
            urls = card.getPostbackUrls();
            params = card.getPostbackParameters();
            launchParams = card.getLaunchParameters();
            targetPackage = card.getTargetAppPackageName();
            actionType = card.getActionType();
        } else if (webViewCard != null) {
            urls = webViewCard.getPostbackUrls();
            params = webViewCard.getPostbackParameters();
            launchParams = webViewCard.getLaunchParameters();
            targetPackage = webViewCard.getTargetAppPackageName();
            actionType = webViewCard.getActionType();
        }
        // The builder fills only what is still null, empty or, for the type, 0.
        if (builder != null) {
            urls = isEmpty(urls) ? builder.getPostbackUrls() : urls;
            params = isEmpty(params) ? builder.getPostbackParams() : params;
            launchParams = isEmpty(launchParams) ? builder.getLaunchParameters() : launchParams;
            targetPackage = isEmpty(targetPackage) ? builder.getTargetAppPackageName() : targetPackage;
            actionType = actionType == 0 ? builder.getActionType() : actionType;
        }

        // The source's URL action type wins unless it is 0.
        Action resolved = new Action(source.getUrl(), source.getUrlActionType() != 0 ? source.getUrlActionType() : actionType);
        resolved.setPostbackUrls(source.usePostbackUrls() ? source.getPostbackUrls() : urls);
        resolved.setPostbackParameters(source.usePostbackParams() ? source.getPostbackParameters() : params);
        resolved.setLaunchParameters(source.useLaunchParams() ? source.getLaunchParameters() : launchParams);
        resolved.setTargetAppPackageName(source.useTargetApp() ? source.getTargetAppPackageName() : targetPackage);
        // The flags are recomputed from the result, so each is true exactly when data is present.
        // For example, a source with usePostbackUrls off, no card URLs and builder URLs [u]
        // resolves to [u] with the flag on.
        resolved.setUsePostbackUrls(!isEmpty(resolved.getPostbackUrls()));
        resolved.setUsePostbackParams(!isEmpty(resolved.getPostbackParameters()));
        resolved.setUseLaunchParams(!isEmpty(resolved.getLaunchParameters()));
        resolved.setUseTargetApp(!isEmpty(resolved.getTargetAppPackageName()));
        return resolved;
    }

    /**
     * Only a String, ArrayList or HashMap can be empty here; any other non-null value counts as
     * present.
     */
    private static boolean isEmpty(Object value) {
        return value == null
                || (value instanceof String && ((String) value).isEmpty())
                || (value instanceof ArrayList && ((ArrayList<?>) value).isEmpty())
                || (value instanceof HashMap && ((HashMap<?, ?>) value).isEmpty());
    }

    /**
     * Opens the action's URL as its type says: a deep link (in the target app when it is
     * installed), a browser link, or an activity of the target package named by the URL.
     */
    public static void OpenAppOrBrowserFromUrl(Context context, Action action) {
        if (context == null || action == null || action.getUrl() == null || action.getUrl().isEmpty()) {
            return;
        }
        String url = action.getUrl();
        // The target package counts only when useTargetApp is set; resolved actions set that flag
        // only for a non-empty name.
        String targetPackage = action.useTargetApp() ? action.getTargetAppPackageName() : null;
        Intent intent;
        switch (action.getUrlActionType()) {
            case Action.URL_ACTION_TYPE_ACTIVITY_LINK:
                intent = new Intent();
                // The URL holds an activity class name, launched in the target package or, without
                // one, in this app's own package.
                intent.setClassName(targetPackage != null ? targetPackage : context.getPackageName(), url);
                break;
            case Action.URL_ACTION_TYPE_BROWSER_LINK:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                break;
            default:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Deep links and any unknown type land here. The package restriction is dropped
                // when the target app is not installed, so any handler may take the link.
                if (targetPackage != null && isInstalled(context, targetPackage)) {
                    intent.setPackage(targetPackage);
                }
                break;
        }
        // Launch parameters go in as string extras for every action type.
        if (action.useLaunchParams() && action.getLaunchParameters() != null) {
            for (Map.Entry<String, String> param : action.getLaunchParameters().entrySet()) {
                intent.putExtra(param.getKey(), param.getValue());
            }
        }
        // Needed when the context is not an activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.Log("e", TAG, "Nothing can open " + url);
            Logger.LogException(TAG, e);
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void handleCloseEvent(Context context) {
        // Unwraps wrappers such as themed contexts until an Activity appears; for the application
        // context the chain ends at a non-activity and nothing is finished.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public static Bitmap loadImageFromCache(String path) {
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    public static Drawable getDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Bitmap getBitmap(Context context, int res) {
        return getBitmap(context, ContextCompat.getDrawable(context, res));
    }

    public static Bitmap getBitmap(Context context, Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap object is returned itself.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so each side is at least 1; a color
        // drawable gives a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * MD5 of the key in hex: the same key always gives the same file name.
     */
    public static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x formats a negative byte as its unsigned value, so each byte gives two
                // digits (-1 gives ff) and the result has 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // The fallback is the decimal String.hashCode: key "a" gives "97". It may be negative
            // and is far shorter than the hex form.
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * [{"name": "value"}, ...]: every pair of every object in the array.
     */
    public static HashMap<String, String> toHashMap(JSONArray array) throws JSONException {
        // Every element must be an object, or getJSONObject throws. A key seen again later
        // overwrites the earlier value: [{"a":"1"},{"a":"2","b":"3"}] gives {a=2, b=3}.
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            Iterator<String> keys = entry.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, entry.getString(key));
            }
        }
        return map;
    }

    public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * {height, width} of the bitmap scaled to the view's width (the bitmap's own size before the
     * view is measured).
     */
    public static int[] getImageHeightAndWidth(ImageView imageView, Bitmap bitmap) {
        // Width is the view's measured width, or the bitmap's own width before layout. Height
        // keeps the aspect ratio with integer division: a 400 by 300 bitmap in a 200-wide view
        // gives {150, 200}. A zero-width bitmap gives height 0 instead of a division by zero.
        int width = imageView.getWidth() > 0 ? imageView.getWidth() : bitmap.getWidth();
        int height = bitmap.getWidth() > 0 ? bitmap.getHeight() * width / bitmap.getWidth() : 0;
        return new int[]{height, width};
    }

    public static int getThemeAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references to the final value; when the theme lacks the
        // attribute, data stays 0.
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the permission is granted; when it is not, asks for it (from an activity).
     */
    public static boolean getPermission(Context context, String permission) {
        // Returns false right after asking, since the answer arrives later through the activity; a
        // non-activity context cannot ask at all, so the caller must check again later.
        if (hasPermission(context, permission)) {
            return true;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, PERMISSION_REQUEST_CODE);
        }
        return false;
    }
}
