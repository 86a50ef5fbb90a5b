/*
 * Builds an ad unit from JSON that comes from the cache, from a download from a URL, or from a
 * string given directly, and then launches the screen that shows it. Callers chain the setters and
 * call build(), which runs a background task that fetches the JSON, parses it and downloads its
 * images. Callers then call start() once the load-complete listener fires, because start() does
 * nothing until isAdUnitReady is true. start() fills values the JSON left empty with those given
 * to the builder and sends the ad unit to AdUnitActivity, and also opens InfoActivity when asked.
 * The static methods configure or clear the shared AdUnitCache that the task reads and writes.
 */
package in.mitenex.library.echoAdUnits.builder;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import in.mitenex.library.echoAdUnits.AdUnitActivity;
import in.mitenex.library.echoAdUnits.AdUnitCache;
import in.mitenex.library.echoAdUnits.InfoActivity;
import in.mitenex.library.echoAdUnits.Logger;
import in.mitenex.library.echoAdUnits.Utility;
import in.mitenex.library.echoAdUnits.listener.OnLoadCompleteListener;
import in.mitenex.library.echoAdUnits.listener.OnLoadFailedListener;
import in.mitenex.library.echoAdUnits.model.Action;
import in.mitenex.library.echoAdUnits.model.AdUnit;
import in.mitenex.library.echoAdUnits.model.Card;
import in.mitenex.library.echoAdUnits.model.WebViewAction;
import in.mitenex.library.echoAdUnits.model.WebViewCard;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the inputs for one ad unit and the ad unit parsed from them. One builder can be built
 * several times, and each parse of non-empty JSON replaces adUnit with a new object.
 */
public class EchoAdUnitBuilder {

    /**
     * build() sets this to false and onPostExecute sets it to the task's outcome. While it is
     * false, start() logs an error instead of launching anything.
     */
    public boolean isAdUnitReady = false;
    private final static String TAG = "EchoAdUnitBuilder";
    /**
     * Used to get the cache, to check connectivity and to start activities, so with() must be
     * called before build() or start().
     */
    private Context context;
    private AdUnitCache mAdUnitCache;
    /**
     * Written on the task's worker thread and read by start() on the caller's thread. After a
     * failed parse it holds a partly filled object, and isAdUnitReady keeps start() from using it.
     */
    private AdUnit adUnit;
    private String url;
    /**
     * The JSON given directly. It is used when url is empty, or when neither the cache nor the
     * server returns a non-empty body.
     */
    private String json;
    /**
     * Both listeners are optional. When set, they are called from onPostExecute on the main
     * thread.
     */
    private OnLoadCompleteListener onLoadCompleteListener;
    private OnLoadFailedListener onLoadFailedListener;
    /**
     * The task started by the most recent build(). It is kept so that the next build() can cancel
     * it.
     */
    private JsonFetchAsync jsonFetchAsync;
    /**
     * launchParameters and targetAppPackageName are fallbacks. start() copies them into the ad
     * unit only when the JSON left the ad unit's own value null or empty.
     */
    private HashMap<String, String> launchParameters;
    private String targetAppPackageName;
    private ArrayList<String> postbackUrls;
    /**
     * Postback parameters that start() merges with the ad unit's own. The same map is also passed
     * to InfoActivity as the "map" extra.
     */
    private HashMap<String, String> map;
    /**
     * Used only when the JSON gave no actionType, which setCommonActions stores as 0, and only
     * when the value is greater than zero.
     */
    private int actionType;
    /**
     * When true, start() opens InfoActivity right after AdUnitActivity.
     */
    private boolean showInfoOnLaunch=false;
    private boolean showInfoIcon=false;
    private boolean displaySponsoredTxt;

    /**
     * Looks the class up again by name before making it the logger. If that lookup fails, the
     * failure is logged and the logger is cleared. A null argument leaves the current logger
     * unchanged.
     */
    public static void setLogger(Class<?> clazz) {
        if (null == clazz)
            return;

        try {
            Class.forName(clazz.getName()).getMethods();
            Logger.EchoLogger = clazz;
        } catch (ClassNotFoundException e) {
            Logger.LogException(TAG,e);
            Logger.EchoLogger = null;
        }
    }

    /**
     * The cache is fetched only once per builder. A later call with another context therefore
     * changes only the context used for network checks and activity starts.
     */
    public EchoAdUnitBuilder with(Context context) {
        this.context = context;
        if(null==mAdUnitCache)
            this.mAdUnitCache = AdUnitCache.getInstance(context);
        return this;
    }

    /**
     * Passes the class straight to Utility; the builder keeps no reference of its own.
     */
    public EchoAdUnitBuilder setRxClass(Class rxClass) {
        Utility.setRxClass(rxClass);
        return this;
    }

    /**
     * A non-empty URL makes the task try the cache and then the network before falling back to the
     * setJson value.
     */
    public EchoAdUnitBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public EchoAdUnitBuilder setJson(String json) {
        this.json = json;
        return this;
    }

    public EchoAdUnitBuilder setEventListener(Class<?> clazz) {
        Utility.setEventListener(clazz);
        return this;
    }

    public EchoAdUnitBuilder setOnLoadCompleteListener(OnLoadCompleteListener onLoadCompleteListener) {
        this.onLoadCompleteListener = onLoadCompleteListener;
        return this;
    }

    public EchoAdUnitBuilder setOnLoadFailedListener(OnLoadFailedListener onLoadFailedListener) {
        this.onLoadFailedListener = onLoadFailedListener;
        return this;
    }

    public EchoAdUnitBuilder setShowInfoOnLaunch(boolean showInfoOnLaunch) {
        this.showInfoOnLaunch = showInfoOnLaunch;
        return this;
    }

    public EchoAdUnitBuilder setHashMap(HashMap<String, String> map) {
        this.map = map;
        return this;
    }

    public EchoAdUnitBuilder showInfoIcon(boolean showIcon){
        this.showInfoIcon=showIcon;
        return this;
    }

    public EchoAdUnitBuilder showSponsoredTxt(boolean displaySponsoredTxt){
        this.displaySponsoredTxt=displaySponsoredTxt;
        return this;
    }

    public EchoAdUnitBuilder setLaunchParameters(HashMap<String, String> launchParameters) {
        this.launchParameters = launchParameters;
        return this;
    }

    public EchoAdUnitBuilder setTargetAppPackageName(String targetAppPackageName) {
        this.targetAppPackageName = targetAppPackageName;
        return this;
    }

    public EchoAdUnitBuilder setPostbackUrls(ArrayList<String> postbackUrls) {
        this.postbackUrls = postbackUrls;
        return this;
    }

    public EchoAdUnitBuilder setActionType(int actionType) {
        this.actionType = actionType;
        return this;
    }

    public void build() {
        // A fetch still in progress is cancelled before a new one starts, so only the latest
        // task's result is normally reported. The old task writes the same adUnit field until it
        // notices the cancellation, and start() waits for the new result.
        isAdUnitReady = false;
        if (jsonFetchAsync != null) {
            jsonFetchAsync.cancel(true);
            jsonFetchAsync = null;
        }

        jsonFetchAsync = new JsonFetchAsync();
        jsonFetchAsync.execute();
    }

    /**
     * Applies the builder's fallbacks to the loaded ad unit and launches AdUnitActivity with it as
     * the "adUnit" extra. It must run after onLoadComplete; called earlier, it finds isAdUnitReady
     * false and only logs an error. Any exception thrown inside is caught and logged, so the
     * caller gets no failure signal.
     */
    public void start() {
        try {
            if (isAdUnitReady) {
                // The icon flag always comes from the builder. For the fields below, a value from
                // the JSON takes precedence.
                adUnit.setShowInfoIcon(showInfoIcon);

                // Example: if the JSON had no launchParameters and the builder map is {k=v}, the
                // ad unit gets {k=v}. If the JSON had any entry, the builder map is ignored.
                if ((adUnit.getLaunchParameters() == null || adUnit.getLaunchParameters().isEmpty())
                        && launchParameters != null && !launchParameters.isEmpty()) {
                    adUnit.setLaunchParameters(launchParameters);
                }

                if ((adUnit.getTargetAppPackageName() == null || adUnit.getTargetAppPackageName().isEmpty())
                        && targetAppPackageName != null && !targetAppPackageName.isEmpty()) {
                    adUnit.setTargetAppPackageName(targetAppPackageName);
                }

                if (postbackUrls != null) {
                    // The ad unit's URLs are appended to the list passed to setPostbackUrls, which
                    // is changed in place and then becomes the ad unit's list. Builder URLs come
                    // first.
                    // A second start finds that list already on the ad unit and keeps it as it is.
                    if (adUnit.getPostbackUrls() != null && !adUnit.getPostbackUrls().isEmpty()
                            && adUnit.getPostbackUrls() != postbackUrls)
                        postbackUrls.addAll(adUnit.getPostbackUrls());
                    adUnit.setPostbackUrls(postbackUrls);
                }

                // Example: a builder map {src=app, id=1} and ad unit params {id=7} give {src=app,
                // id=7}, because the ad unit's entries are put in last. The builder's map is
                // changed in place and becomes the ad unit's params.
                if (map != null) {
                    if (adUnit.getPostbackParams() != null && !adUnit.getPostbackParams().isEmpty())
                        map.putAll(adUnit.getPostbackParams());
                    adUnit.setPostbackParams(map);
                }

                if (adUnit.getActionType() == 0 && actionType > 0) {
                    adUnit.setActionType(actionType);
                }

                // When no task of this app is running, the activity is started as a launcher entry
                // with ACTION_MAIN so it can come up from the background. In both branches
                // FLAG_ACTIVITY_NEW_TASK is set, which startActivity requires when the context is
                // not an Activity.
                if (!isRunning(context)) {
                    Logger.Log("d",TAG,"start: AdUnit started from background and app was not running.");
                    Intent intent = new Intent(context, AdUnitActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("adUnit", adUnit);
                    intent.putExtra("displaySponsoredTxt",displaySponsoredTxt);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setAction(Intent.ACTION_MAIN);
                    context.startActivity(intent);
                    intent.removeCategory(Intent.CATEGORY_LAUNCHER);
                } else {
                    Logger.Log("d",TAG,"start: AdUnit started.");
                    Intent intent = new Intent(context, AdUnitActivity.class);
                    intent.putExtra("adUnit", adUnit);
                    intent.putExtra("displaySponsoredTxt",displaySponsoredTxt);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                // Runs after the merges above, so InfoActivity receives the merged postback URLs
                // and parameters. Empty lists and maps are left out of the intent.
                if(showInfoOnLaunch){
                    Logger.Log("d",TAG,"start: InfoActivity started.");
                    Intent intent=new Intent(context,InfoActivity.class);

                    if (adUnit.getPostbackUrls() != null && !adUnit.getPostbackUrls().isEmpty()) {
                        intent.putStringArrayListExtra("unsubscribePostbackUrls", adUnit.getPostbackUrls());
                    }
                    if (adUnit.getPostbackParams() != null && !adUnit.getPostbackParams().isEmpty()) {
                        intent.putExtra("unsubscribePostbackParameters", adUnit.getPostbackParams());
                    }
                    if(null!=map)
                        intent.putExtra("map",map);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

            } else {
                Logger.Log("e",TAG,"start: AdUnit not ready");
            }
        } catch (Exception e) {
            Logger.LogException(TAG,e);
        }
    }

    /**
     * Returns true when any running task has a base activity from this app's package, compared
     * without regard to case. The request for up to Integer.MAX_VALUE tasks sets no practical
     * limit. A null ActivityManager counts as not running.
     */
    private boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (null != activityManager) {
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                    return true;
            }
        }

        return false;
    }


    /**
     * These static settings act on the instance that AdUnitCache.getInstance returns for the given
     * context, so they can be called before any builder exists. A null instance is only logged.
     */
    public static void setImageCachingLimit(Context context, int imageCachingLimit) {
        AdUnitCache mAdUnitCache = AdUnitCache.getInstance(context);
        if (null != mAdUnitCache)
            mAdUnitCache.setImageCachingLimit(imageCachingLimit);
        else
            Logger.Log("e",TAG,"setImageCachingLimit: AdUnitCache is null.");
    }

    public static void setJsonCachingLimit(Context context, int jsonCachingLimit) {
        AdUnitCache mAdUnitCache = AdUnitCache.getInstance(context);
        if (null != mAdUnitCache)
            mAdUnitCache.setJsonCachingLimit(jsonCachingLimit);
        else
            Logger.Log("e",TAG,"setJsonCachingLimit: AdUnitCache is null.");
    }

    public static void setCacheExpiryDuration(Context context, long expDuration) {
        AdUnitCache mAdUnitCache = AdUnitCache.getInstance(context);
        if (null != mAdUnitCache)
            mAdUnitCache.setCacheExpiryDuration(expDuration);
        else
            Logger.Log("e",TAG,"setCacheExpiryDuration: AdUnitCache is null.");
    }

    /**
     * Unlike the static settings, this uses the builder's own context, so with() must be called
     * first.
     */
    public void setImageDirName(String dirName){
        AdUnitCache mAdUnitCache = AdUnitCache.getInstance(context);
        if (null != mAdUnitCache)
            mAdUnitCache.setImageDirName(dirName);
        else
            Logger.Log("e",TAG,"setImageDirName: AdUnitCache is null.");
    }

    public void setJsonDirName(String dirName){
        AdUnitCache mAdUnitCache = AdUnitCache.getInstance(context);
        if (null != mAdUnitCache)
            mAdUnitCache.setJsonDirName(dirName);
        else
            Logger.Log("e",TAG,"setJsonDirName: AdUnitCache is null.");
    }

    /**
     * Removes the cache entry under hashKey(adUnitUrl), the same key that doInBackground uses to
     * cache downloaded JSON. The key is derived from the string, so pass the same string that was
     * given to setUrl.
     */
    public static void clearAdUnitCache(Context context,String adUnitUrl) {
        AdUnitCache mAdUnitCache = AdUnitCache.getInstance(context);
        if (null != mAdUnitCache)
            mAdUnitCache.removeAdUnit(Utility.hashKey(adUnitUrl));
        else
            Logger.Log("e",TAG,"clearAdUnitCache: AdUnitCache is null.");
    }

    /**
     * An inner task that reads the builder's url, json, cache, context and listeners, and writes
     * the builder's adUnit and isAdUnitReady fields. doInBackground does the fetching and parsing
     * on a worker thread, and onPostExecute reports the result on the main thread.
     */
    private class JsonFetchAsync extends AsyncTask<Void, Void, Exception> {
        /**
         * Gives three attempts in getResponseFromUrl and downloadImage, but four in
         * createConnection, whose loop runs to MAX_RETRIES inclusive.
         */
        private static final int MAX_RETRIES = 3;
        /**
         * Looked up on the first network check and reused for the rest of this task.
         */
        private ConnectivityManager mConnMgr;

        /**
         * Returns null on success, or the exception to report. Any Exception raised while parsing
         * is caught and returned rather than thrown. The method blocks on network I/O for the JSON
         * and then for each card image and icon in turn.
         */
        @Override
        protected Exception doInBackground(Void... params) {
            // Each build starts again from the setJson value, not from an earlier build's download.
            String json = EchoAdUnitBuilder.this.json;
            // With a URL, the cache is tried first and the server only on a miss. A server body is
            // cached only when it is non-empty, and a failed download leaves the setJson value in
            // use.
            if (url != null && !url.isEmpty()) {

                String adUnitHashUrl=Utility.hashKey(url);

                String jsonFromCache=mAdUnitCache.getJson(adUnitHashUrl);

                if(null!=jsonFromCache && !jsonFromCache.isEmpty()) {
                    json = jsonFromCache;
                    Logger.Log("d",TAG,"Found in jsonCache json:"+json);
                }else{
                    String respFromServer=getResponseFromUrl(url);
                    Logger.Log("d",TAG,"Did not found AdUnit in cache, downloading now.");
                    Logger.Log("d",TAG,"AdUnit url:"+ url +" RespJson:"+respFromServer);

                    if(null!=respFromServer && !respFromServer.isEmpty()) {
                        json = respFromServer;
                        mAdUnitCache.addJson(respFromServer, adUnitHashUrl);
                    }
                }
            }

            // Read before anything else, so the catch blocks below can tell a missing or pre-1
            // version apart from an error later in the parse.
            double version = 0;

            try {
                if (json != null && !json.isEmpty()) {
                    // adUnit is replaced before parsing, so a failure leaves a partly filled
                    // object in the field while isAdUnitReady stays false.
                    adUnit = new AdUnit();
                    JSONObject adUnitJson = new JSONObject(json);

                    // Example: {"ver":2,"cards":5} sets version to 2, then getJSONArray fails and
                    // that JSONException is returned. The same input without "ver" returns the
                    // "not supported" exception instead.
                    if (adUnitJson.has("ver")) {
                        version = adUnitJson.getDouble("ver");
                    }

                    if (adUnitJson.has("toolbarTitle")) {
                        String toolbarTitle = adUnitJson.getString("toolbarTitle");
                        if (toolbarTitle != null && !toolbarTitle.isEmpty())
                            adUnit.setToolbarTitle(toolbarTitle);
                    }

                    // The root object is read with the same action and common keys that each card
                    // uses below, filling the ad unit's own fields.
                    setCommonActions(adUnitJson, adUnit, null, null);
                    setCardActions(adUnitJson, null, adUnit);
                    adUnit.setWebviewClickAction(getAction(adUnitJson, "webviewClickAction", null, null, null));
                    adUnit.setWebviewTextAction(getAction(adUnitJson, "webviewTextAction", null, null, null));
                    adUnit.setWebviewImageAction(getAction(adUnitJson, "webviewImageAction", null, null, null));
                    // Unlike the three webview actions above, backBtnAction is set only when
                    // getAction returns one. If the key is absent or invalid, the setter is not
                    // called.
                    Action backBtnAction=getAction(adUnitJson,"backBtnAction",null,null,null);
                    if(null!=backBtnAction)
                        adUnit.setBackBtnAction(backBtnAction);

                    // Cards are parsed in array order. A JSONException from any card's own fields
                    // ends the whole parse, because these getters sit directly in the outer try.
                    // The action helpers catch their own errors.
                    if (adUnitJson.has("cards")) {
                        List<Card> cards = new ArrayList<>();

                        JSONArray list = adUnitJson.getJSONArray("cards");
                        for (int i = 0; i < list.length(); i++) {
                            Card card = new Card();

                            if (list.getJSONObject(i).has("type"))
                                card.setType(list.getJSONObject(i).getInt("type"));

                            // The image is downloaded here, during parsing, and the card stores
                            // the local file path. The path is null if neither the cache nor the
                            // download produced a file.
                            if (list.getJSONObject(i).has("contentBanner")) {
                                String contentBannerUrl = list.getJSONObject(i).getString("contentBanner");
                                if (contentBannerUrl != null && !contentBannerUrl.isEmpty()) {
                                    String filePath=downloadImage(contentBannerUrl);
                                    card.setContentBannerPath(filePath);
                                }

                            }

                            if (list.getJSONObject(i).has("contentTitle")) {
                                String contentTitle = list.getJSONObject(i).getString("contentTitle");
                                if (contentTitle != null && !contentTitle.isEmpty())
                                    card.setContentTitle(contentTitle);
                            }

                            if (list.getJSONObject(i).has("contentBody")) {
                                String contentBody = list.getJSONObject(i).getString("contentBody");
                                if (contentBody != null && !contentBody.isEmpty())
                                    card.setContentBody(contentBody);
                            }

                            if (list.getJSONObject(i).has("couponButtonText")) {
                                String couponButtonText = list.getJSONObject(i).getString("couponButtonText");
                                if (couponButtonText != null && !couponButtonText.isEmpty())
                                    card.setCouponButtonText(couponButtonText);
                            }

                            if (list.getJSONObject(i).has("couponText")) {
                                String couponText = list.getJSONObject(i).getString("couponText");
                                if (couponText != null && !couponText.isEmpty())
                                    card.setCouponText(couponText);
                            }

                            // Alignment values are stored as the raw integers from the JSON; no
                            // range is checked here.
                            if (list.getJSONObject(i).has("couponButtonAlign"))
                                card.setCouponButtonAlignment(list.getJSONObject(i).getInt("couponButtonAlign"));

                            if (list.getJSONObject(i).has("contentButtonImage")) {
                                String contentButtonImageUrl = list.getJSONObject(i).getString("contentButtonImage");
                                if (contentButtonImageUrl != null && !contentButtonImageUrl.isEmpty()){
                                    String path=downloadImage(contentButtonImageUrl);
                                    card.setContentButtonImagePath(path);
                                }
                            }

                            if (list.getJSONObject(i).has("contentImageAlign"))
                                card.setContentImageAlignment(list.getJSONObject(i).getInt("contentImageAlign"));

                            if (list.getJSONObject(i).has("contentButtonText")) {
                                String contentButtonText = list.getJSONObject(i).getString("contentButtonText");
                                if (contentButtonText != null && !contentButtonText.isEmpty())
                                    card.setContentButtonText(contentButtonText);
                            }

                            if (list.getJSONObject(i).has("contentButtonAlign"))
                                card.setContentButtonAlignment(list.getJSONObject(i).getInt("contentButtonAlign"));

                            // Card actions accept the same flat and nested key forms as the root
                            // object.
                            setCardActions(list.getJSONObject(i), card, null);
                            setCommonActions(list.getJSONObject(i), null, card, null);
                            cards.add(card);
                        }

                        adUnit.setCards(cards);
                    }

                    // Each web view card takes its click action, common fields, title, URL and
                    // title-bar actions from its own array entry.
                    if (adUnitJson.has("webViewCards")) {
                        List<WebViewCard> webViewCards = new ArrayList<>();
                        JSONArray list = adUnitJson.getJSONArray("webViewCards");
                        for (int i = 0; i < list.length(); i++) {
                            WebViewCard webViewCard = new WebViewCard();
                            webViewCard.setWebviewClickAction(getAction(list.getJSONObject(i),"webviewClickAction",null,null,null));
                            setCommonActions(list.getJSONObject(i), null, null, webViewCard);

                            if (list.getJSONObject(i).has("webViewTitle")) {
                                String wvTitle = list.getJSONObject(i).getString("webViewTitle");
                                if (wvTitle != null && !wvTitle.isEmpty())
                                    webViewCard.setWebViewTitle(wvTitle);
                            }

                            if (list.getJSONObject(i).has("webViewUrl")) {
                                String wvUrl = list.getJSONObject(i).getString("webViewUrl");
                                if (wvUrl != null && !wvUrl.isEmpty())
                                    webViewCard.setWebViewUrl(wvUrl);
                            }

                            // getWebviewTitleBarActions returns null if any entry fails, so a card
                            // whose key is present can still end up with a null list.
                            if (list.getJSONObject(i).has("webViewActions"))
                                webViewCard.setWebViewActions(getWebviewTitleBarActions(list.getJSONObject(i)));
                            webViewCards.add(webViewCard);
                        }
                        adUnit.setWebViewCards(webViewCards);
                    }

                    if (adUnitJson.has("webViewActions"))
                        adUnit.setWebViewActions(getWebviewTitleBarActions(adUnitJson));


                }else{
                    // Reached when the cache, the server and setJson all gave null or empty JSON.
                    // This is reported as a failure, not as an empty ad unit.
                    return new Exception("Null response from server. AdUnit Json is empty.");
                }
            }catch(JSONException e){
                if(version<1)
                    return new Exception("AdUnit version not supported");
                return e;
            }
            catch (Exception e) {
                if(version<1)
                    return new Exception("AdUnit version not supported");

                return e;
            }
            return null;
        }

        /**
         * AsyncTask calls this on the main thread only for a task that was not cancelled. After
         * build() cancels a task, only the newer task reaches the listeners, and at most one
         * listener is called per task.
         */
        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            isAdUnitReady = e == null;

            if (isAdUnitReady) {
                if (onLoadCompleteListener != null)
                    onLoadCompleteListener.onLoadComplete();
            } else {
                if (onLoadFailedListener != null)
                    onLoadFailedListener.OnLoadFailed(e);
            }

        }

        /**
         * isConnectedOrConnecting also accepts a network that is still connecting. A missing
         * ConnectivityManager counts as not connected.
         */
        private boolean checkNetworkIsConnected() {
            boolean isNetworkConnected = false;

            if (mConnMgr == null) {
                mConnMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            if (null != mConnMgr) {
                NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();

                if (networkInfo != null && (networkInfo.isConnected() || networkInfo.isConnectedOrConnecting()))
                    isNetworkConnected = true;
                else
                    isNetworkConnected = false;
            }

            return isNetworkConnected;
        }

        /**
         * Makes up to three attempts. Each attempt may itself send up to four requests through
         * createConnection. Only an IOException while reading leads to another attempt here.
         */
        private String getResponseFromUrl(String urlStr) {
            HttpURLConnection conn = null;
            InputStream is = null;

            for (int i = 0; i < MAX_RETRIES; i++) {
                try {
                    conn = createConnection(urlStr);

                    if (conn != null) {
                        is = new BufferedInputStream(conn.getInputStream());

                        // Each line is appended with a newline, so a non-empty result always ends
                        // in '\n'. The bytes are decoded with the default charset.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder builder = new StringBuilder();
                        String inputString;

                        while ((inputString = bufferedReader.readLine()) != null) {
                            builder.append(inputString);
                            builder.append('\n');
                        }

                        bufferedReader.close();
                        is.close();

                        return builder.toString();
                    } else {
                        // A null connection means createConnection has already given up (no
                        // network, bad URL, unsupported scheme, error status or all passes used),
                        // so no further attempt is made here.
                        return null;
                    }
                } catch (IOException e) {
                    Logger.Log("e",TAG,"IOException " + e.getMessage());
                } finally {
                    // The connection is disconnected on every exit from the try, including the
                    // successful return, after the body has been read.
                    if (conn != null)
                        conn.disconnect();
                }
            }

            return null;
        }

        /**
         * Returns an open connection after a 2xx response, which the caller then reads and
         * disconnects. In every other case it returns null.
         */
        private HttpURLConnection createConnection(String urlStr) {
            HttpURLConnection urlConnection = null;
            // Starts at 30000 ms and grows by 10000 ms after each timeout. Across four passes, the
            // connect and read timeouts can therefore reach 30, 40, 50 and 60 seconds.
            int SOCKET_TIMEOUT = 30000;

            // Runs from 0 to MAX_RETRIES inclusive, which gives four passes. Connectivity is
            // checked again before each pass, and a pass with no network returns null at once.
            for (int i = 0; i <= MAX_RETRIES; i++) {
                try {
                    if (!checkNetworkIsConnected()) {
                        Logger.Log("e",TAG,"NO INTERNET FOUND EXITING....");
                        return null;
                    }

                    if (i > 0) {
                        Logger.Log("e",TAG,"....RETRYING");
                    }

                    URL url = null;

                    try {
                        url = new URL(urlStr);
                    } catch (MalformedURLException e) {
                        Logger.LogException(TAG,e);
                        return null;
                    }

                    if (null != url) {
                        // Only http and https are accepted, and any other scheme returns null.
                        // Both branches open the connection in the same way.
                        if ("http".equalsIgnoreCase(url.getProtocol()))
                            urlConnection = (HttpURLConnection) url.openConnection();
                        else if ("https".equalsIgnoreCase(url.getProtocol()))
                            urlConnection = (HttpsURLConnection) url.openConnection();
                        else {
                            Logger.Log("e",TAG,"Unsupported URI scheme - " + url.getProtocol());
                            return null;
                        }

                        urlConnection.setReadTimeout(SOCKET_TIMEOUT);
                        urlConnection.setConnectTimeout(SOCKET_TIMEOUT);
                        // Automatic redirects are off, so a 3xx response reaches the branches
                        // below with its Location header intact.
                        urlConnection.setInstanceFollowRedirects(false);
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setRequestProperty("Content-Type", "*/*");
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(false);
                        urlConnection.setUseCaches(false);

                        // getResponseCode sends the request, so the settings above must be applied
                        // before this call.
                        int responseCode = urlConnection.getResponseCode();
                        Logger.Log("d",TAG,"RESPONSE CODE:" + responseCode);

                        if (responseCode >= 200 && responseCode < 300) {
                            return urlConnection;
                        } else if (responseCode >= 400 && responseCode < 500) {
                            Logger.Log("e",TAG,"createConnection: BAD REQUEST with ResponseCode:" + responseCode);
                            return null;
                        } else if (responseCode < 400) {
                            // Redirects are followed manually on the next attempt
                            String newUrl = urlConnection.getHeaderField("Location");

                            if (null != newUrl && !newUrl.isEmpty()) {
                                urlStr = newUrl;
                                Logger.Log("e",TAG,"createConnection: REDIRECTION with ResponseCode:" + responseCode + " new URL::" + newUrl);
                            }

                        } else if (responseCode < 600) {
                            Logger.Log("e",TAG,"createConnection: ResponseCode" + responseCode);
                            return null;
                        } else {
                            Logger.Log("e",TAG,"createConnection: Unknown ResponseCode: " + responseCode);
                            return null;
                        }
                    }

                } catch (SocketTimeoutException e) {
                    SOCKET_TIMEOUT += 1000 * 10;
                    Logger.Log("e",TAG,"createConnection: " + e.getMessage());
                    Logger.Log("e",TAG,"createConnection: timeout increasing timeout by 10 sec");
                    Logger.LogException(TAG,e);
                } catch (Exception e) {
                    Logger.Log("e",TAG,"createConnection: " + e.getMessage());
                    Logger.LogException(TAG,e);
                }
            }

            return null;
        }

        /**
         * Returns the cached file path when the cache has one for the hashed URL, with no network
         * access. Otherwise it downloads the image, decodes it to a Bitmap and stores it through
         * the cache. It returns the new file's absolute path, or null.
         */
        private String downloadImage(String urlStr) {
            HttpURLConnection conn = null;
            InputStream is = null;

            String imageHashUrl=Utility.hashKey(urlStr);
            String imagePath=mAdUnitCache.getImage(imageHashUrl);

            if(null!=imagePath) {
                Logger.Log("d",TAG,"Found in imageCache imagePath:"+imagePath);
                return imagePath;
            }

            // Up to three attempts. A null connection ends the loop at once, and only exceptions
            // lead to another attempt.
            for (int i = 0; i < MAX_RETRIES; i++) {
                try {
                    conn = createConnection(urlStr);

                    if (conn != null) {
                        is = new BufferedInputStream(conn.getInputStream());
                        // BitmapFactory.decodeStream returns null for data it cannot decode, and
                        // that null is still passed to addImage.
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        conn.disconnect();
                        Logger.Log("d",TAG,"Adding to imageCache.");
                        File file=mAdUnitCache.addImage(bitmap,imageHashUrl);
                        return file!=null ? file.getAbsolutePath() : null;
                    } else {
                        return null;
                    }
                } catch (IOException e) {
                    Logger.LogException(TAG,e);
                    Logger.Log("e",TAG,"IOException in Image URL" + e.getMessage());
                } catch (Exception e) {
                    Logger.LogException(TAG,e);
                    Logger.Log("e",TAG,"Exception in Image URL" + e.getMessage());
                }
            }

            return null;
        }

        /**
         * Builds an Action either from a nested object under actionKeyWithAction or, when that key
         * is absent, from flat keys on the parent. Any key passed as null is skipped. The result
         * is null when no matching key exists or when parsing fails.
         */
        private Action getAction(JSONObject parentJson, String actionKeyWithAction, String actionKeyWithURI, String actionKeyWithUrlActionType,
                                 String postbackUrlsKey) {
            if (null == parentJson)
                return null;

            Action action = null;

            try {
                // Nested form: each field is read only if its key is present, and fields without a
                // key stay at the Action's own values.
                if (null != actionKeyWithAction && parentJson.has(actionKeyWithAction)) {
                    JSONObject actionJson = parentJson.getJSONObject(actionKeyWithAction);
                    Logger.Log("e",TAG,"actionJsonObject:"+actionJson);
                    action = new Action();

                    if(actionJson.has("url"))
                        action.setUrl(actionJson.getString("url"));

                    if(actionJson.has("actionType"))
                        action.setUrlActionType(actionJson.getInt("actionType"));

                    if (actionJson.has("targetAppPackageName"))
                        action.setTargetAppPackageName(actionJson.getString("targetAppPackageName"));

                    if (actionJson.has("useTargetAppPackageName"))
                        action.setUseTargetApp(actionJson.getBoolean("useTargetAppPackageName"));

                    // Arrays are converted through Utility. A value that is not an array makes
                    // getJSONArray throw, which discards the whole action.
                    if (actionJson.has("launchParameters"))
                        action.setLaunchParameters(Utility.toHashMap(actionJson.getJSONArray("launchParameters")));

                    if (actionJson.has("useLaunchParameters"))
                        action.setUseLaunchParams(actionJson.getBoolean("useLaunchParameters"));


                    if (actionJson.has("postbackUrls"))
                        action.setPostbackUrls(Utility.toStringList(actionJson.getJSONArray("postbackUrls")));

                    if (actionJson.has("usePostbackUrls"))
                        action.setUsePostbackUrls(actionJson.getBoolean("usePostbackUrls"));

                    if (actionJson.has("postbackParameters"))
                        action.setPostbackParameters(Utility.toHashMap(actionJson.getJSONArray("postbackParameters")));


                    if (actionJson.has("usePostbackParameters"))
                        action.setUsePostbackParams(actionJson.getBoolean("usePostbackParameters"));

                    Logger.Log("e",TAG,"Action:"+action);
                }
                else {

                    if (null != actionKeyWithURI && parentJson.has(actionKeyWithURI)) {
                        action = new Action();
                        String url = parentJson.getString(actionKeyWithURI);

                        if (url != null && !url.isEmpty()) {
                            action.setUrl(url);
                        }
                    }

                    if (null != actionKeyWithUrlActionType && parentJson.has(actionKeyWithUrlActionType)) {
                        int urlActionType = parentJson.getInt(actionKeyWithUrlActionType);
                        if (action == null)
                            action = new Action();

                        action.setUrlActionType(urlActionType);
                    }

                    if (null != postbackUrlsKey && parentJson.has(postbackUrlsKey)) {
                        if (action == null)
                            action = new Action();

                        action.setPostbackUrls(Utility.toStringList(parentJson.getJSONArray(postbackUrlsKey)));
                        // A flat postback array also turns usePostbackUrls on. In the nested form,
                        // that flag comes only from its own key.
                        action.setUsePostbackUrls(true);
                    }
                }
            } catch (Exception e) {
                // Any parse error discards the partly built action, so the caller stores null for
                // that slot.
                Logger.LogException(TAG,e);
                action = null;
            }

            return action;
        }

        /**
         * Each entry may trigger an icon download. An exception in any entry makes the method
         * return null, and the entries built before it are dropped.
         */
        private List<WebViewAction> getWebviewTitleBarActions(JSONObject parentJson) {
            try {
                if (parentJson.has("webViewActions")) {
                    List<WebViewAction> webViewActions = new ArrayList<>();

                    JSONArray actionJsonArray = parentJson.getJSONArray("webViewActions");
                    for (int i = 0; i < actionJsonArray.length(); i++) {
                        WebViewAction webViewAction = new WebViewAction();

                        JSONObject actionJsonObject = actionJsonArray.getJSONObject(i);


                        if (actionJsonObject.has("icon")) {
                            String iconUrl = actionJsonObject.getString("icon");
                            String imagePath=downloadImage(iconUrl);
                            webViewAction.setIcon(imagePath);
                        }

                        if (actionJsonObject.has("title"))
                            webViewAction.setTitle(actionJsonObject.getString("title"));

                        // Here the nested object key is "actionUri" and the flat URL key is
                        // "action", with no action type or postback keys.
                        Action action = getAction(actionJsonObject, "actionUri", "action", null, null);
                        if (action != null)
                            webViewAction.setAction(action);

                        webViewActions.add(webViewAction);
                    }

                    return webViewActions;
                }
            } catch (Exception e) {
                Logger.LogException(TAG,e);
            }

            return null;
        }

        /**
         * Reads eight action slots from one JSON object into whichever of card or adUnit is
         * non-null; both callers pass exactly one. The first five slots also accept the flat-key
         * form, while the three video actions accept only the nested form.
         */
        private void setCardActions(JSONObject adUnitJson, Card card, AdUnit adUnit) {

            if (card != null) {
                card.setBannerAction(getAction(adUnitJson, "bannerActionUri", "bannerAction", "bannerUrlActionType", "bannerActionCallback"));
                card.setTitleAction(getAction(adUnitJson, "titleActionUri", "titleAction", "titleUrlActionType", "titleActionCallback"));
                card.setBodyAction(getAction(adUnitJson, "bodyActionUri", "bodyAction", "bodyUrlActionType", "bodyActionCallback"));
                card.setCouponAction(getAction(adUnitJson, "couponActionUri", "couponAction", "couponUrlActionType", "couponActionCallback"));
                card.setContentButtonAction(getAction(adUnitJson, "contentButtonActionUri", "contentButtonAction", "contentButtonUrlActionType", "contentButtonActionCallback"));
                card.setVideoFinishAction(getAction(adUnitJson,"videoFinishAction",null,null,null));
                card.setVideoPauseAction(getAction(adUnitJson,"videoPauseAction",null,null,null));
                card.setVideoPlayAction(getAction(adUnitJson,"videoPlayAction",null,null,null));
            }

            if (adUnit != null) {
                adUnit.setBannerAction(getAction(adUnitJson, "bannerActionUri", "bannerAction", "bannerUrlActionType", "bannerActionCallback"));
                adUnit.setTitleAction(getAction(adUnitJson, "titleActionUri", "titleAction", "titleUrlActionType", "titleActionCallback"));
                adUnit.setBodyAction(getAction(adUnitJson, "bodyActionUri", "bodyAction", "bodyUrlActionType", "bodyActionCallback"));
                adUnit.setCouponAction(getAction(adUnitJson, "couponActionUri", "couponAction", "couponUrlActionType", "couponActionCallback"));
                adUnit.setContentButtonAction(getAction(adUnitJson, "contentButtonActionUri", "contentButtonAction", "contentButtonUrlActionType", "contentButtonActionCallback"));
                adUnit.setVideoFinishAction(getAction(adUnitJson,"videoFinishAction",null,null,null));
                adUnit.setVideoPauseAction(getAction(adUnitJson,"videoPauseAction",null,null,null));
                adUnit.setVideoPlayAction(getAction(adUnitJson,"videoPlayAction",null,null,null));

            }
        }

        /**
         * Writes the same fields to whichever target is non-null. An absent key resets its field
         * to 0 or null instead of leaving it unchanged. An exception, for example from a
         * non-numeric engagementOptions, is logged and skips the remaining fields for that target,
         * while the load still counts as a success.
         */
        private void setCommonActions(JSONObject adUnitJson, AdUnit adUnit, Card card, WebViewCard webViewCard) {
            if (adUnitJson == null)
                return;

            try {
                if (adUnit != null) {
                    adUnit.setEngagementOptions(adUnitJson.has("engagementOptions") ? adUnitJson.getInt("engagementOptions") : 0);
                    adUnit.setShareText(adUnitJson.has("shareText") ? adUnitJson.getString("shareText") : null);
                    adUnit.setLikeAction(getAction(adUnitJson, "likeActionUri", "likeAction", "likeUrlActionType", "likeCallback"));
                    adUnit.setShareAction(getAction(adUnitJson, "shareAction", null, null, "shareCallback"));
                    adUnit.setDownloadAction(getAction(adUnitJson, "downloadAction", null, null, "downloadCallback"));
                    adUnit.setInfoBtnAction(getAction(adUnitJson,"infoBtnAction",null,null,null));
                    adUnit.setCardSwipeAction(getAction(adUnitJson,"cardSwipeAction",null,null,null));
                    adUnit.setCloseBtnAction(getAction(adUnitJson,"closeBtnAction",null,null,null));
                    adUnit.setUnsubscribeAction(getAction(adUnitJson,"unsubscribeAction",null,null,null));
                    // These are the values that start() checks before it applies the builder's
                    // fallbacks for package name, launch parameters, postback URLs and parameters,
                    // and action type.
                    adUnit.setTargetAppPackageName(adUnitJson.has("targetAppPackageName") ? adUnitJson.getString("targetAppPackageName") : null);
                    adUnit.setLaunchParameters(adUnitJson.has("launchParameters") ? Utility.toHashMap(adUnitJson.getJSONArray("launchParameters")) : null);
                    adUnit.setPostbackUrls(adUnitJson.has("postbackUrls") ? Utility.toStringList(adUnitJson.getJSONArray("postbackUrls")) : null);
                    adUnit.setPostbackParams(adUnitJson.has("postbackParameters") ? Utility.toHashMap(adUnitJson.getJSONArray("postbackParameters")) : null);
                    adUnit.setActionType(adUnitJson.has("actionType") ? adUnitJson.getInt("actionType") : 0);
                }

                if (card != null) {
                    card.setEngagementOptions(adUnitJson.has("engagementOptions") ? adUnitJson.getInt("engagementOptions") : 0);
                    card.setShareText(adUnitJson.has("shareText") ? adUnitJson.getString("shareText") : null);
                    card.setLikeAction(getAction(adUnitJson, "likeActionUri", "likeAction", "likeUrlActionType", "likeCallback"));
                    card.setShareAction(getAction(adUnitJson, "shareAction", null, null, "shareCallback"));
                    card.setDownloadAction(getAction(adUnitJson, "downloadAction", null, null, "downloadCallback"));
                    card.setInfoBtnAction(getAction(adUnitJson,"infoBtnAction",null,null,null));
                    card.setCardSwipeAction(getAction(adUnitJson,"cardSwipeAction",null,null,null));
                    card.setCloseBtnAction(getAction(adUnitJson,"closeBtnAction",null,null,null));
                    card.setUnsubscribeAction(getAction(adUnitJson,"unsubscribeAction",null,null,null));
                    card.setTargetAppPackageName(adUnitJson.has("targetAppPackageName") ? adUnitJson.getString("targetAppPackageName") : null);
                    card.setLaunchParameters(adUnitJson.has("launchParameters") ? Utility.toHashMap(adUnitJson.getJSONArray("launchParameters")) : null);
                    card.setPostbackUrls(adUnitJson.has("postbackUrls") ? Utility.toStringList(adUnitJson.getJSONArray("postbackUrls")) : null);
                    card.setPostbackParameters(adUnitJson.has("postbackParameters") ? Utility.toHashMap(adUnitJson.getJSONArray("postbackParameters")) : null);
                    card.setActionType(adUnitJson.has("actionType") ? adUnitJson.getInt("actionType") : 0);
                }

                if (webViewCard != null) {
                    webViewCard.setEngagementOptions(adUnitJson.has("engagementOptions") ? adUnitJson.getInt("engagementOptions") : 0);
                    webViewCard.setShareText(adUnitJson.has("shareText") ? adUnitJson.getString("shareText") : null);
                    webViewCard.setLikeAction(getAction(adUnitJson, "likeActionUri", "likeAction", "likeUrlActionType", "likeCallback"));
                    webViewCard.setShareAction(getAction(adUnitJson, "shareAction", null, null, "shareCallback"));
                    webViewCard.setDownloadAction(getAction(adUnitJson, "downloadAction", null, null, "downloadCallback"));
                    webViewCard.setInfoBtnAction(getAction(adUnitJson,"infoBtnAction",null,null,null));
                    webViewCard.setCardSwipeAction(getAction(adUnitJson,"cardSwipeAction",null,null,null));
                    webViewCard.setCloseBtnAction(getAction(adUnitJson,"closeBtnAction",null,null,null));
                    webViewCard.setUnsubscribeAction(getAction(adUnitJson,"unsubscribeAction",null,null,null));
                    webViewCard.setTargetAppPackageName(adUnitJson.has("targetAppPackageName") ? adUnitJson.getString("targetAppPackageName") : null);
                    webViewCard.setLaunchParameters(adUnitJson.has("launchParameters") ? Utility.toHashMap(adUnitJson.getJSONArray("launchParameters")) : null);
                    webViewCard.setPostbackUrls(adUnitJson.has("postbackUrls") ? Utility.toStringList(adUnitJson.getJSONArray("postbackUrls")) : null);
                    webViewCard.setPostbackParameters(adUnitJson.has("postbackParameters") ? Utility.toHashMap(adUnitJson.getJSONArray("postbackParameters")) : null);
                    webViewCard.setActionType(adUnitJson.has("actionType") ? adUnitJson.getInt("actionType") : 0);
                }

            } catch (Exception e) {
                Logger.LogException(TAG,e);
            }
        }
    }
}
