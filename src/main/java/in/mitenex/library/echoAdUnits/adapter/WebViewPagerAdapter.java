/*
 * Builds one ViewPager page per WebViewCard: a WebView that loads the card's URL with JavaScript
 * on, after clearing cache and history. Each touch that ends with the finger lifting is reported
 * through Utility.sendEvent as event 18, carrying the WebView hit-test type and extra. The event
 * also carries postback data from an Action resolved from the card's click action, with the
 * builder's action as fallback. The touch listener never consumes touches, so the WebView still
 * scrolls and follows links itself. Each page is its inflated view and is removed from the
 * container on destroy.
 */
package in.mitenex.library.echoAdUnits.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.mitenex.library.echoAdUnits.Logger;
import in.mitenex.library.echoAdUnits.R;
import in.mitenex.library.echoAdUnits.Utility;
import in.mitenex.library.echoAdUnits.builder.MultiCardUnitBuilder;
import in.mitenex.library.echoAdUnits.model.Action;
import in.mitenex.library.echoAdUnits.model.WebViewCard;

import java.util.List;

public class WebViewPagerAdapter extends PagerAdapter {
    private static final String TAG = "WebView";
    private LayoutInflater mLayoutInflater;
    private Context context;
    private List<WebViewCard> webViewCards;
    /**
     * Supplies the fallback click action when a card has none.
     */
    private final MultiCardUnitBuilder builder;

    public WebViewPagerAdapter(Context context, List<WebViewCard> webViewCards, MultiCardUnitBuilder builder) {
        this.context = context;
        this.mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.webViewCards = webViewCards;
        this.builder = builder;
    }

    @Override
    public int getCount() {
        return webViewCards.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Indexes match the WebView.HitTestResult type constants 0 to 9, so the log line can print
        // a name for getType().
        final String[] types = {"UNKNOWN_TYPE", "ANCHOR_TYPE", "PHONE_TYPE", "GEO_TYPE", "EMAIL_TYPE", "IMAGE_TYPE", "IMAGE_ANCHOR_TYPE", "SRC_ANCHOR_TYPE", "SRC_IMAGE_ANCHOR_TYPE", "EDIT_TEXT_TYPE"};
        View itemView;
        if (Utility.Rx == null)
            itemView = mLayoutInflater.inflate(R.layout.echoadunits_layout_webview_item, container, false);

        else
            itemView = mLayoutInflater.inflate(Utility.getRxLayout("echoadunits_layout_webview_item"), container, false);

        if (itemView != null) {
            // With an empty list getCount is 0 and no page is requested. A card with a null URL
            // still gets an empty page added.
            if (webViewCards != null && !webViewCards.isEmpty()) {
                String webViewUrl = webViewCards.get(position).getWebViewUrl();
                if (webViewUrl != null) {
                    WebView webView;
                    if (Utility.Rx == null)
                        webView = itemView
                                .findViewById(R.id.echoadunits_web_view);

                    else
                        webView = itemView
                                .findViewById(Utility.getRxID("echoadunits_web_view"));

                    if (webView != null) {
                        webView.setVisibility(View.VISIBLE);
                        // Setting a WebViewClient keeps navigation inside this WebView instead of
                        // handing links to another app.
                        webView.setWebViewClient(new WebViewClient());
                        webView.setWebChromeClient(new WebChromeClient());
                        // Cache, including disk files, and back history are cleared before each
                        // load, so the page is fetched fresh.
                        webView.clearCache(true);
                        webView.clearHistory();
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                        webView.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                // One report per touch, when the finger lifts.
                                if (event.getAction() != MotionEvent.ACTION_UP)
                                    return false;
                                try {
                                    WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
                                    // A hit type outside 0 to 9 throws here; the catch below logs
                                    // it, and no event is sent for that touch.
                                    Logger.Log("d", "WebView:", "Type: " + types[hr.getType()]);
                                    Logger.Log("d", "WebView:", "getExtra = " + hr.getExtra()); // Url of clicked link

                                    Action postbackAction = null;
                                    // The list is re-checked at touch time because the listener
                                    // outlives this call. If the position is out of range, the
                                    // event is still sent, only without postback data.
                                    if (webViewCards != null && webViewCards.size() > position) {
                                        // Unlike the card pager, the Card argument is null here
                                        // and the WebViewCard is passed instead.
                                        postbackAction = Utility.getResolvedAction(webViewCards.get(position).getWebviewClickAction(), builder.getWebviewClickAction(), builder, null, webViewCards.get(position));
                                    }

                                    // getExtra holds the link or image URL for link and image hits
                                    // and may be null for other types.
                                    Utility.sendEvent(context, 18, hr.getType(), hr.getExtra(), postbackAction != null ? postbackAction.getPostbackUrls() : null, postbackAction != null ? postbackAction.getPostbackParameters() : null);
                                } catch (Exception e) {
                                    Logger.LogException(TAG, e);
                                }
                                // Returning false leaves the touch to the WebView, so scrolling
                                // and link taps still work.
                                return false;
                            }
                        });
                        // Loading starts only after the clients, settings and touch listener are
                        // in place.
                        webView.loadUrl(webViewUrl);
                    }
                }
            }

            // The page is added even when no WebView was set up, so every position has a view to
            // return.
            container.addView(itemView);
        }

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
