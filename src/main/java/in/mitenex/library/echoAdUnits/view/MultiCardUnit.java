/*
 * Builds a swipeable ad unit view that inflates its layout when constructed and is then filled by
 * build from a MultiCardUnitBuilder holding image cards, web view cards or both. build gives the
 * pager an adapter for the card list and wires the tab dots so that each selection records the
 * index in position, sends a swipe event and redraws the bottom engagement bar for that card. The
 * toolbar close button and the info icon read that same position later to pick the card whose
 * actions they resolve. setEngagementBarForIndex uses a bit mask to decide which of the like,
 * share and download icons show, and their click handlers send postback events and start the
 * share, save or info flows. Every layout lookup uses either the compiled R ids or a name lookup
 * through Utility, depending on whether Utility.Rx is null.
 */
package in.mitenex.library.echoAdUnits.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.mitenex.library.echoAdUnits.AdUnitFileProvider;
import in.mitenex.library.echoAdUnits.InfoActivity;
import in.mitenex.library.echoAdUnits.Logger;
import in.mitenex.library.echoAdUnits.R;
import in.mitenex.library.echoAdUnits.Utility;
import in.mitenex.library.echoAdUnits.adapter.CardPagerAdapter;
import in.mitenex.library.echoAdUnits.adapter.WebViewPagerAdapter;
import in.mitenex.library.echoAdUnits.builder.MultiCardUnitBuilder;
import in.mitenex.library.echoAdUnits.model.Action;
import in.mitenex.library.echoAdUnits.model.Card;
import in.mitenex.library.echoAdUnits.model.WebViewCard;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Extends LinearLayout so the inflated layout attaches directly as its children; callers construct
 * the view and then call build with a builder.
 */
public class MultiCardUnit extends LinearLayout {
    /**
     * Tag passed to Logger with every exception and message logged in this class.
     */
    private static final String TAG = "MultiCardUnit";

    /**
     * Index of the selected tab. It starts at 0, is set only by the tab listeners, and is read by
     * the close and info handlers to choose the card whose actions apply; both handlers check it
     * against the list size before use.
     */
    private int position;
    /**
     * One flag for the whole unit, not one per card; setLikeIcon toggles it, and it is not reset
     * when the bar is rebound for another card.
     */
    private boolean isLiked = false;

    /**
     * Each constructor calls the matching LinearLayout constructor and then init, so the child
     * views exist before build looks them up.
     */
    public MultiCardUnit(Context context) {
        super(context);
        init();
    }

    /**
     * Used for inflation from XML; attrs and the style are only passed on to the superclass.
     */
    public MultiCardUnit(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiCardUnit(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the unit layout with this view as root, so the children attach here; when
     * Utility.Rx is non-null the layout id is looked up by name instead. Any exception is only
     * logged and leaves the view empty, and build then finds null views and skips the parts that
     * need them.
     */
    public void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        try {
            if(Utility.Rx == null)
                inflater.inflate(R.layout.echoadunits_layout_multi_card_unit, this);
            else
                inflater.inflate(Utility.getRxLayout("echoadunits_layout_multi_card_unit"), this);
        } catch (Exception e) {
            Logger.LogException(TAG, e);
        }
    }

    /**
     * Fills the inflated layout from the builder and returns this for chaining. The whole body
     * runs in one try, so an exception part way through is logged and whatever was set up before
     * it stays in place. Image cards take precedence over web view cards for the first engagement
     * bar and in the close and info handlers.
     */
    public MultiCardUnit build(final MultiCardUnitBuilder builder)
    {
        try {
            final Toolbar toolbar;
            if (Utility.Rx == null)
                toolbar = findViewById(R.id.echoadunits_toolbar);
            else
                toolbar = findViewById(Utility.getRxID("echoadunits_toolbar"));

            // Without a toolbar there is no close handler, but the rest of build still runs.
            if(toolbar!=null) {
                toolbar.setTitle(builder.getToolbarTitle());
                toolbar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the card at the current position in the image card list first
                        // and uses the web view list only when the image list is null or too
                        // short. If neither list holds that index, both actions stay null and
                        // event code 6 is sent with null postback data.
                        Action closeBtnAction = null;
                        Action resolvedAction = null;
                        if (builder.getCards() != null && builder.getCards().size() > position) {
                            closeBtnAction = builder.getCards().get(position).getCloseBtnAction();
                            // The card's own close action and the builder's default are both
                            // passed to Utility.getResolvedAction together with the card, so the
                            // choice between them is made there.
                            resolvedAction = Utility.getResolvedAction(closeBtnAction, builder.getCloseBtnAction(), builder, builder.getCards().get(position), null);
                        } else if (builder.getWebViewCards() != null && builder.getWebViewCards().size() > position) {
                            closeBtnAction = builder.getWebViewCards().get(position).getCloseBtnAction();
                            resolvedAction = Utility.getResolvedAction(closeBtnAction, builder.getCloseBtnAction(), builder, null, builder.getWebViewCards().get(position));
                        }
                        Utility.sendEvent(getContext(), 6, true, resolvedAction != null ? resolvedAction.getPostbackUrls() : null, resolvedAction != null ? resolvedAction.getPostbackParameters() : null);
                        // The close event is sent before the close is handled, and both use the
                        // view's context.
                        Utility.handleCloseEvent(getContext());
                    }
                });
            }

            final List<Card> cards = builder.getCards();
            final List<WebViewCard> webViewCards = builder.getWebViewCards();

            // The bar for index 0 is drawn up front because the tab listeners run only on
            // selection. With only web view cards, the tab-changed callback also gets index 0 and
            // the toolbar here, in step with what the web view listeners pass on later selections.
            if (cards != null && cards.size() > 0) {
                setEngagementBarForIndex(builder, cards.get(0),null);
            } else if(webViewCards!=null && webViewCards.size() > 0){
                setEngagementBarForIndex(builder, null, webViewCards.get(0));
                builder.getOnWebViewTabChanged().onTabChanged(0,toolbar);
            }

            //Check if any cards are available
            if (cards != null && cards.size() > 0) {
                // Image card pager. The tab dots are linked only when there are two or more cards;
                // with a single card they are hidden.
                CardPagerAdapter adapter = new CardPagerAdapter(getContext(), cards, builder);
                ViewPager viewPager = null;
                if (Utility.Rx == null)
                    viewPager = findViewById(R.id.echoadunits_viewPager);
                else
                    viewPager = findViewById(Utility.getRxID("echoadunits_viewPager"));

                // The pager and the dots are looked up separately and either may be absent;
                // without a pager nothing in this block is set up.
                if(viewPager!=null) {
                    viewPager.setAdapter(adapter);

                    TabLayout tabLayout = null;
                    if (Utility.Rx == null)
                        tabLayout = findViewById(R.id.echoadunits_tabDots);
                    else
                        tabLayout = findViewById(Utility.getRxID("echoadunits_tabDots"));

                    //If tablayout is found and if there are more than one card
                    if (tabLayout != null)
                    {
                        // With one card no listener is added, so position stays 0 and the bar
                        // drawn above stays in place.
                        if (cards.size() > 1)
                        {
                            // Chooses how to register the selection listener: directly as an
                            // OnTabSelectedListener when isFunctionAvailable returns false,
                            // otherwise by reflection through a dynamic proxy.
                            if (!isFunctionAvailable()) {
                                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                    @Override
                                    public void onTabSelected(TabLayout.Tab tab) {
                                        int i = tab.getPosition();
                                        // Records the selected index for the close and info
                                        // handlers, then resolves that card's swipe action, sends
                                        // event code 1 with the index, and redraws the bar for
                                        // that card.
                                        position = i;
                                        if (cards != null && cards.size() > i) {
                                            Action action = Utility.getResolvedAction(cards.get(i).getCardSwipeAction(), builder.getCardSwipeAction(), builder, cards.get(i), null);
                                            Utility.sendEvent(getContext(), 1, i, action != null ? action.getPostbackUrls() : null, action != null ? action.getPostbackParameters() : null);
                                            setEngagementBarForIndex(builder,cards.get(i),null);
                                        }
                                    }

                                    // Unselection and reselection need no handling; only a new
                                    // selection changes position.
                                    @Override
                                    public void onTabUnselected(TabLayout.Tab tab) {

                                    }

                                    @Override
                                    public void onTabReselected(TabLayout.Tab tab) {

                                    }
                                });
                            }
                            else
                            {
                                try {
                                    // The interface is loaded by name and the listener is built as
                                    // a proxy, so this code names BaseOnTabSelectedListener only
                                    // as a string.
                                    Class clazz = Class.forName("android.support.design.widget.TabLayout$BaseOnTabSelectedListener");
                                    Object proxy = Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz},
                                            new InvocationHandler() {

                                                @Override
                                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                                    // Only onTabSelected is acted on, and every other
                                                    // call through the proxy returns null; the body
                                                    // repeats the steps of the direct listener and adds
                                                    // a null check on the tab.
                                                    String methodName = method.getName();
                                                    if (methodName.equals("onTabSelected")) {
                                                        TabLayout.Tab tab = (TabLayout.Tab) args[0];
                                                        if (tab!=null)
                                                        {
                                                            int i = tab.getPosition();
                                                            position = i;
                                                            if (cards != null && cards.size() > i) {
                                                                Action action = Utility.getResolvedAction(cards.get(i).getCardSwipeAction(), builder.getCardSwipeAction(), builder, cards.get(i), null);
                                                                Utility.sendEvent(getContext(), 1, i, action != null ? action.getPostbackUrls() : null, action != null ? action.getPostbackParameters() : null);
                                                                setEngagementBarForIndex(builder,cards.get(i),null);
                                                            }
                                                        }
                                                    }

                                                    return null;
                                                }
                                            });
                                    // Looks up the overload that takes the interface and calls it
                                    // on the tab layout; a missing method or a failed call is
                                    // logged and leaves the tabs without this listener.
                                    Method addListenerMethod = TabLayout.class.getMethod("addOnTabSelectedListener",clazz);
                                    addListenerMethod.invoke(tabLayout,proxy);
                                } catch (Exception e) {
                                    Logger.LogException(TAG, e);
                                }
                            }
                            // Links the tabs to the pager after the listener is added; the true
                            // argument lets the tabs refresh when the adapter's data changes.
                            tabLayout.setupWithViewPager(viewPager, true);
                        } else //If there is only one card
                            tabLayout.setVisibility(GONE);
                    }
                }
            }

            //Check if any webview cards are available
            if(webViewCards!=null && webViewCards.size()>0)
            {
                // This block runs on its own check, not as the else of the card block, and works
                // on the same pager and tab views.
                WebViewPagerAdapter adapter = new WebViewPagerAdapter(getContext(), webViewCards, builder);
                ViewPager viewPager = null;
                if (Utility.Rx == null)
                    viewPager = findViewById(R.id.echoadunits_viewPager);
                else
                    viewPager = findViewById(Utility.getRxID("echoadunits_viewPager"));

                if(viewPager!=null) {
                    viewPager.setAdapter(adapter);

                    TabLayout tabLayout = null;
                    if (Utility.Rx == null)
                        tabLayout = findViewById(R.id.echoadunits_tabDots);
                    else
                        tabLayout = findViewById(Utility.getRxID("echoadunits_tabDots"));

                    if(tabLayout!=null)
                    {
                        // For two or more pages the tabs are linked to the pager first and the
                        // listener is added after.
                        if (webViewCards.size() > 1) {
                            tabLayout.setupWithViewPager(viewPager, true);

                            if (!isFunctionAvailable()) {
                                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                    @Override
                                    public void onTabSelected(TabLayout.Tab tab) {
                                        // Besides the steps taken for image cards, a web view
                                        // selection also passes the index and the toolbar to the
                                        // builder's tab-changed callback, and it does so even when
                                        // the index is outside the list.
                                        if (tab!=null) {
                                            int i = tab.getPosition();
                                            position = i;
                                            if (webViewCards != null && webViewCards.size() > i) {
                                                Action action = Utility.getResolvedAction(webViewCards.get(i).getCardSwipeAction(), builder.getCardSwipeAction(), builder, null, webViewCards.get(i));
                                                Utility.sendEvent(getContext(), 1, i, action != null ? action.getPostbackUrls() : null, action != null ? action.getPostbackParameters() : null);
                                                setEngagementBarForIndex(builder,null,webViewCards.get(i));
                                            }
                                            builder.getOnWebViewTabChanged().onTabChanged(i,toolbar);
                                        }
                                    }

                                    @Override
                                    public void onTabUnselected(TabLayout.Tab tab) {

                                    }

                                    @Override
                                    public void onTabReselected(TabLayout.Tab tab) {

                                    }
                                });
                            }
                            else
                            {
                                try {
                                    Class clazz = Class.forName("android.support.design.widget.TabLayout$BaseOnTabSelectedListener");
                                    Object proxy = Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz},
                                            new InvocationHandler() {

                                                @Override
                                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                                    String methodName = method.getName();
                                                    // TabLayout compares this listener with the
                                                    // ones it already holds.
                                                    if (methodName.equals("equals"))
                                                        return proxy == args[0];
                                                    // Same steps as the direct web view listener: record
                                                    // position, send event code 1 with the resolved
                                                    // swipe action, redraw the bar, then notify the
                                                    // tab-changed callback.
                                                    if (methodName.equals("onTabSelected")) {
                                                        TabLayout.Tab tab = (TabLayout.Tab) args[0];
                                                        if (tab!=null) {
                                                            int i = tab.getPosition();
                                                            position = i;
                                                            if (webViewCards != null && webViewCards.size() > i) {
                                                                Action action = Utility.getResolvedAction(webViewCards.get(i).getCardSwipeAction(), builder.getCardSwipeAction(), builder, null, webViewCards.get(i));
                                                                Utility.sendEvent(getContext(), 1, i, action != null ? action.getPostbackUrls() : null, action != null ? action.getPostbackParameters() : null);
                                                                setEngagementBarForIndex(builder,null,webViewCards.get(i));
                                                            }
                                                            builder.getOnWebViewTabChanged().onTabChanged(i,toolbar);
                                                        }
                                                    }

                                                    return null;
                                                }
                                            });
                                    // As in the image card branch, a failed lookup or call is only
                                    // logged, and the tabs keep working without a selection
                                    // listener.
                                    Method addListenerMethod = TabLayout.class.getMethod("addOnTabSelectedListener",clazz);
                                    addListenerMethod.invoke(tabLayout,proxy);
                                } catch (Exception e) {
                                    Logger.LogException(TAG, e);
                                }
                            }
                        } else //If there is only one card
                            tabLayout.setVisibility(GONE);
                    }
                }
            }

            ImageView infoIcon = null;
            if (Utility.Rx == null)
                infoIcon = findViewById(R.id.echoadunits_content_info_icon);
            else
                infoIcon = findViewById(Utility.getRxID("echoadunits_content_info_icon"));
            if (infoIcon != null) {
                // The icon is shown and given a click handler only when the builder asks for it;
                // otherwise it is hidden.
                if (builder.isShowInfoIcon()) {
                    infoIcon.setVisibility(View.VISIBLE);
                    infoIcon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resolves two actions for the card at position, using the same
                            // image-first lookup as the close button. The info action supplies
                            // postback data for event code 3, and the unsubscribe action is
                            // forwarded to InfoActivity.
                            Action action =null;
                            Action unsubscribeAction = null;
                            if(cards!=null && cards.size()>position)
                            {
                                action = Utility.getResolvedAction(cards.get(position).getInfoBtnAction(), builder.getInfoBtnAction(), builder, cards.get(position), null);
                                unsubscribeAction = Utility.getResolvedAction(cards.get(position).getUnsubscribeAction(), builder.getUnsubscribeAction(), builder, cards.get(position), null);
                            }
                            else if(webViewCards!=null && webViewCards.size()>position)
                            {
                                action = Utility.getResolvedAction(webViewCards.get(position).getInfoBtnAction(), builder.getInfoBtnAction(), builder, null, webViewCards.get(position));
                                unsubscribeAction = Utility.getResolvedAction(webViewCards.get(position).getUnsubscribeAction(), builder.getUnsubscribeAction(), builder, null, webViewCards.get(position));
                            }
                            Utility.sendEvent(getContext(), 3, true, action != null?action.getPostbackUrls():null, action!=null?action.getPostbackParameters():null);

                            try
                            {
                                Intent infoIntent = new Intent(getContext(),InfoActivity.class);
                                // Each unsubscribe extra is added only when the action enables
                                // that kind of postback and holds non-null data, so InfoActivity
                                // may get the URLs, the parameters, both or neither.
                                if(unsubscribeAction!=null)
                                {
                                    if(unsubscribeAction.usePostbackUrls() && unsubscribeAction.getPostbackUrls()!=null)
                                        infoIntent.putStringArrayListExtra("unsubscribePostbackUrls",unsubscribeAction.getPostbackUrls());
                                    if(unsubscribeAction.usePostbackParams() && unsubscribeAction.getPostbackParameters()!=null)
                                        infoIntent.putExtra("unsubscribePostbackParameters",unsubscribeAction.getPostbackParameters());
                                }
                                // A failure to start the activity is logged; event code 3 has
                                // already been sent by then.
                                getContext().startActivity(infoIntent);
                            }
                            catch (Exception ex)
                            {
                                Logger.LogException(TAG,ex);
                            }

                        }
                    });
                } else
                    infoIcon.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            Logger.LogException(TAG, e);
        }

        return this;
    }

    /**
     * Set the engagement options for the given card or web view card
     *
     * @param multiCardUnitBuilder builder holding the default actions and options
     * @param card card to use, or null for a web view card
     * @param webViewCard web view card to use when card is null
     */
    private void setEngagementBarForIndex(MultiCardUnitBuilder multiCardUnitBuilder, Card card, WebViewCard webViewCard) {

        // Precondition: card or webViewCard must be non-null, because options, actions and titles
        // are read from whichever is given, with card first. The sponsored label is set before the
        // early return below, so it follows the builder even when the bar is hidden.
        if(multiCardUnitBuilder.displaySponsoredTxt())
        {
            if(Utility.Rx == null)
                findViewById(R.id.sponsor_txt).setVisibility(View.VISIBLE);
            else
                findViewById(Utility.getRxID("sponsor_txt")).setVisibility(View.VISIBLE);

        }
        else
        {
            if(Utility.Rx == null)
                findViewById(R.id.sponsor_txt).setVisibility(View.GONE);
            else
                findViewById(Utility.getRxID("sponsor_txt")).setVisibility(View.GONE);
        }

        // A card's options of 0 means it has none of its own and falls back to the builder's. If
        // that is also 0, the whole bar is hidden and the method returns, leaving the icons as
        // they were.
        int options = 0;
        if(card!=null)
            options = card.getEngagementOptions();
        else
            options = webViewCard.getEngagementOptions();
        if (options == 0)
            options = multiCardUnitBuilder.getEngagementOptions();


        if(Utility.Rx == null)
        {
            //Check if to display the engagement bar
            if (options == 0) {
                findViewById(R.id.echoadunits_bottom_bar).setVisibility(View.GONE);
                return;
            } else
                findViewById(R.id.echoadunits_bottom_bar).setVisibility(View.VISIBLE);
        }
        else
        {
            //Check if to display the engagement bar
            if (options == 0) {
                findViewById(Utility.getRxID("echoadunits_bottom_bar")).setVisibility(View.GONE);
                return;
            } else
                findViewById(Utility.getRxID("echoadunits_bottom_bar")).setVisibility(View.VISIBLE);
        }

        // Each icon is shown when its bit is set in options. For example, card options 0 and
        // builder options LIKE_ACTION | SHARE_ACTION give a visible bar with like and share shown
        // and download hidden.
        ImageView iconLike = null;
        if(Utility.Rx == null)
            iconLike = findViewById(R.id.echoadunits_like);
        else
            iconLike = findViewById(Utility.getRxID("echoadunits_like"));

        if (iconLike != null) {
            //Check if to display like button
            if ((options & Card.LIKE_ACTION) == Card.LIKE_ACTION) {
                Action resolvedAction = null;
                if(card!=null)
                    resolvedAction = Utility.getResolvedAction(card.getLikeAction(),multiCardUnitBuilder.getLikeAction(),multiCardUnitBuilder,card,null);
                else
                    resolvedAction = Utility.getResolvedAction(webViewCard.getLikeAction(),multiCardUnitBuilder.getLikeAction(),multiCardUnitBuilder,null,webViewCard);
                // setLikeIcon makes the icon visible and replaces its click handler with one bound
                // to this card's resolved action.
                setLikeIcon(iconLike, resolvedAction);
            } else
                iconLike.setVisibility(GONE);
        }

        ImageView iconShare = null;
        if (Utility.Rx == null)
            iconShare = findViewById(R.id.echoadunits_share);
        else
            iconShare = findViewById(Utility.getRxID("echoadunits_share"));

        if (iconShare != null) {
            //Check if to display share button
            if ((options & Card.SHARE_ACTION) == Card.SHARE_ACTION) {
                Action resolvedAction = null;
                if(card!=null)
                    resolvedAction = Utility.getResolvedAction(card.getShareAction(),multiCardUnitBuilder.getShareAction(),multiCardUnitBuilder,card,null);
                else
                    resolvedAction = Utility.getResolvedAction(webViewCard.getShareAction(),multiCardUnitBuilder.getShareAction(),multiCardUnitBuilder,null,webViewCard);
                // Share text is picked in order: the card's non-empty text, then the web view
                // card's, then the builder's, else null. For example, a web view card with empty
                // share text and builder text "Hi" shares "Hi". The URL is passed only for web
                // view cards, which makes setShareIcon share text instead of an image.
                setShareIcon(iconShare, card!=null && card.getShareText()!=null && !card.getShareText().isEmpty()?card.getShareText():webViewCard!=null && webViewCard.getShareText()!=null && !webViewCard.getShareText().isEmpty()?webViewCard.getShareText():multiCardUnitBuilder.getShareText()!=null && !multiCardUnitBuilder.getShareText().isEmpty()?multiCardUnitBuilder.getShareText():null, webViewCard!=null?webViewCard.getWebViewUrl():null, resolvedAction);
            } else
                iconShare.setVisibility(GONE);
        }

        ImageView iconDownload = null;
        if (Utility.Rx == null)
            iconDownload = findViewById(R.id.echoadunits_download);
        else
            iconDownload = findViewById(Utility.getRxID("echoadunits_download"));

        // Download needs both its bit and WRITE_EXTERNAL_STORAGE already granted according to
        // Utility.hasPermission; without the permission the icon is hidden even when the bit is
        // set.
        if (iconDownload != null) {
            //Check if to display download button
            if (((options & Card.DOWNLOAD_ACTION) == Card.DOWNLOAD_ACTION)
                    && Utility.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Action resolvedAction = null;
                if(card!=null)
                    resolvedAction = Utility.getResolvedAction(card.getDownloadAction(),multiCardUnitBuilder.getDownloadAction(),multiCardUnitBuilder,card,null);
                else
                    resolvedAction = Utility.getResolvedAction(webViewCard.getDownloadAction(),multiCardUnitBuilder.getDownloadAction(),multiCardUnitBuilder,null,webViewCard);

                // The file title is the card's content title or the web view title, and falls back
                // to the toolbar title when that is null or empty.
                String downloadTxt = card!=null?card.getContentTitle():webViewCard.getWebViewTitle();
                if (downloadTxt==null || downloadTxt.isEmpty())
                    downloadTxt = multiCardUnitBuilder.getToolbarTitle();
                setDownloadIcon(iconDownload, downloadTxt, resolvedAction);
            } else
                iconDownload.setVisibility(GONE);
        }
    }

    /**
     * Binds the like toggle. Each click sends event code 8 with the new state, true when liking. A
     * like tints the icon with the theme accent color and passes the action to
     * Utility.OpenAppOrBrowserFromUrl, while an unlike only clears the tint.
     */
    private void setLikeIcon(final ImageView likeIcon, final Action likeAction) {
        likeIcon.setVisibility(View.VISIBLE);
        likeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.sendEvent(getContext(), 8, !isLiked, likeAction != null ? likeAction.getPostbackUrls() : null, likeAction != null ? likeAction.getPostbackParameters() : null);

                if (!isLiked) {
                    likeIcon.setColorFilter(Utility.getThemeAccentColor(getContext()));
                    isLiked = true;
                    Utility.OpenAppOrBrowserFromUrl(getContext(), likeAction);
                } else {
                    likeIcon.clearColorFilter();
                    isLiked = false;
                }
            }

        });
    }

    /**
     * When webViewUrl is null or empty, a click captures the content container as a JPEG and
     * shares it; otherwise only text is shared. The drawing cache is enabled here so that
     * buildDrawingCache can fill it at click time.
     */
    private void setShareIcon(final ImageView shareIcon, final String text, final String webViewUrl, final Action shareAction) {

        final View finalContainer;
        //If not webViewCard then add cache to get the image
        if(webViewUrl==null || webViewUrl.isEmpty()) {
            if (Utility.Rx == null)
                finalContainer = findViewById(R.id.echoadunits_content_container);
            else
                finalContainer = findViewById(Utility.getRxID("echoadunits_content_container"));


            if (finalContainer != null) {
                finalContainer.setDrawingCacheEnabled(true);
            }

        }
        else
        {
            // finalContainer is final and captured by the click handler, so it is assigned on both
            // paths; null selects the text-only share.
            finalContainer=null;
        }


        shareIcon.setVisibility(View.VISIBLE);
        shareIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();

                if (finalContainer != null) {
                    // Builds the cache, makes a Bitmap from it, then destroys the cache, so each
                    // click captures the container as it looks at that moment.
                    finalContainer.buildDrawingCache();
                    Bitmap bmp = Bitmap.createBitmap(finalContainer.getDrawingCache());
                    finalContainer.destroyDrawingCache();
                    File cachePath = getContext().getExternalCacheDir();
                    // The name holds the current time in milliseconds, so each share writes a
                    // separate file in the external cache directory.
                    File imageToShare = new File(cachePath, "/temp" + System.currentTimeMillis() + ".jpg");
                    try {
                        FileOutputStream fOut = new FileOutputStream(imageToShare);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (Exception e) {
                        Logger.LogException(TAG, e);
                        // A missing or partial image is not shared.
                        return;
                    }
                    // The file is made readable by all and exposed through AdUnitFileProvider
                    // under an authority made of the package name plus a fixed suffix; the
                    // resulting content URI goes into EXTRA_STREAM.
                    imageToShare.setReadable(true, false);
                    final Uri bmpUri = AdUnitFileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".echoadunits_file_provider_authority", imageToShare);

                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    shareIntent.setType("image/jpeg");
                }
                else
                    shareIntent.setType("text/plain");


                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // A web view share puts the text, a newline and the URL into EXTRA_TEXT, or the
                // URL alone when there is no text; other shares send the text or an empty string.
                // For example, text "Hi" with URL u gives "Hi\nu".
                if(webViewUrl!=null) // if webview.. then share url too
                {
                    if(text!=null && !text.isEmpty())
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + webViewUrl);
                    else
                        shareIntent.putExtra(Intent.EXTRA_TEXT, webViewUrl);
                }
                else if(text!=null && !text.isEmpty()) { // for normal card share only text
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                }else
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "");

                // Event code 9 is sent as the chooser opens, not after a target is picked.
                Utility.sendEvent(getContext(), 9, true, shareAction!=null?shareAction.getPostbackUrls():null, shareAction!=null?shareAction.getPostbackParameters():null);

                getContext().startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        });
    }

    /**
     * Binds the save button only when the content container exists; otherwise the icon keeps its
     * current visibility and handler. On a click, and only if Utility.getPermission returns true,
     * the container is captured and written as a JPEG into the public Pictures directory.
     */
    private void setDownloadIcon(final ImageView downloadIcon, final String title, final Action downloadAction) {
        final View finalContainer;
        if (Utility.Rx == null)
            finalContainer = findViewById(R.id.echoadunits_content_container);
        else
            finalContainer = findViewById(Utility.getRxID("echoadunits_content_container"));

        if (finalContainer != null) {
            finalContainer.setDrawingCacheEnabled(true);

            downloadIcon.setVisibility(View.VISIBLE);
            downloadIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (Utility.getPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        finalContainer.buildDrawingCache();
                        Bitmap bmp = Bitmap.createBitmap(finalContainer.getDrawingCache());
                        finalContainer.destroyDrawingCache();
                        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                        // If Pictures is missing and cannot be created, a toast is shown but the
                        // write is still tried, and its failure is then only logged.
                        if(!root.exists())
                        {
                            if(!root.mkdir())
                                Toast.makeText(getContext(), "Problem in saving image. Check storage permission.", Toast.LENGTH_LONG).show();
                        }

                        File myDir = null;
                        // The name is the title with '/' and '\' replaced by '_' so it stays a
                        // single path segment, followed by the current milliseconds. For example,
                        // title "A/B" gives "A_B - " plus the time and ".jpg"; a null or empty
                        // title uses "Image".
                        if(title==null || title.isEmpty())
                            myDir = new File(root, "Image" + " - " + System.currentTimeMillis() + ".jpg");
                        else
                            myDir = new File(root, title.replace('/', '_').replace('\\', '_') + " - " + System.currentTimeMillis() + ".jpg");

                        try {
                            FileOutputStream fOut = new FileOutputStream(myDir);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.flush();
                            fOut.close();
                            // The success toast shows only when the write finished without
                            // throwing.
                            Toast.makeText(getContext(), "Picture saved in your gallery", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Logger.LogException(TAG, e);
                        }

                        try {
                            // The file is written first, so the scan finds the picture.
                            // From API 19 an app may not broadcast ACTION_MEDIA_MOUNTED, so only
                            // this one file is scanned there. Older versions rescan the whole
                            // external storage.
                            if(Build.VERSION.SDK_INT>=19)
                            {
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri contentUri = Uri.fromFile(myDir);
                                mediaScanIntent.setData(contentUri);
                                getContext().sendBroadcast(mediaScanIntent);
                            }
                            else
                                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));

                        }catch (Exception e)
                        {
                            Logger.LogException(TAG,e);
                        }

                        // Event code 10 is sent after the save and scan steps have run, whether or
                        // not the write succeeded.
                        Utility.sendEvent(getContext(), 10, true, downloadAction!=null?downloadAction.getPostbackUrls():null, downloadAction!=null?downloadAction.getPostbackParameters():null);
                    }
                }
            });
        }
    }

    //Method to check if addOnTabSelectedListener taking a BaseOnTabSelectedListener
    //is available in TabLayout or not
    private boolean isFunctionAvailable()
    {
        // Probes TabLayout by reflection for an addOnTabSelectedListener overload that takes
        // BaseOnTabSelectedListener. A missing class or method is logged and gives false, which
        // makes build register a plain OnTabSelectedListener instead.
        try {
            TabLayout.class.getMethod("addOnTabSelectedListener", Class.forName("android.support.design.widget.TabLayout$BaseOnTabSelectedListener"));
            return true;
        } catch (Exception e) {
            Logger.Log("e",TAG,"Method addOnTabSelectedListener not found with BaseOnTabSelectedListener Interface.");
        }

        return false;
    }
}
