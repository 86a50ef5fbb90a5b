/*
 * Builds one ViewPager page per Card by inflating a card layout and showing only the parts that
 * card supplies: banner image, title, HTML body, coupon button, and a content action shown as
 * either a button or an image. Each part is made visible only when both its data and its view are
 * present. A tap on a part resolves an Action from the card's own action with the builder's action
 * as fallback (Utility.getResolvedAction), reports an event through Utility.sendEvent, then opens
 * that action. Body text goes through setTextViewHTML and makeLinkClickable, which turn each HTML
 * link into a span that reports and opens that link. Layout and view ids come from R unless
 * Utility.Rx is set, in which case they are looked up by name.
 */
package in.mitenex.library.echoAdUnits.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.mitenex.library.echoAdUnits.Logger;
import in.mitenex.library.echoAdUnits.R;
import in.mitenex.library.echoAdUnits.Utility;
import in.mitenex.library.echoAdUnits.builder.MultiCardUnitBuilder;
import in.mitenex.library.echoAdUnits.model.Action;
import in.mitenex.library.echoAdUnits.model.Card;

import java.util.List;

public class CardPagerAdapter extends PagerAdapter {

    private static final String TAG = "CardPagerAdapter";
    private LayoutInflater mLayoutInflater;
    private Context context;
    /**
     * Cards shown by the pager. The page position indexes straight into this list, and its size is
     * the page count.
     */
    private List<Card> cards;
    /**
     * Supplies the fallback action for each clickable part. Its own card list, read at the same
     * position, gives the coupon and content-action alignments.
     */
    private MultiCardUnitBuilder builder;

    /**
     * The inflater is fetched once from the given context and reused for every page.
     */
    public CardPagerAdapter(Context context, List<Card> cards, MultiCardUnitBuilder builder) {
        this.context = context;
        this.mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cards = cards;
        this.builder = builder;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView;
        // With Utility.Rx null, the compiled R resources are used. Otherwise the same resource
        // names are resolved at run time through Utility.getRxLayout and Utility.getRxID. The same
        // switch repeats for every view lookup below.
        if (Utility.Rx == null)
            itemView = mLayoutInflater.inflate(R.layout.echoadunits_layout_card_item, container, false);

        else
            itemView = mLayoutInflater.inflate(Utility.getRxLayout("echoadunits_layout_card_item"), container, false);

        if (itemView != null) {
            //Set the Content Image from Bitmap
            Bitmap bitmap = cards.get(position).getContentBanner();
            if (bitmap == null) bitmap = cards.get(position).getContentBannerFromPath();
            if (bitmap != null) {
                ImageView imageView;
                if (Utility.Rx == null)
                    imageView = itemView.findViewById(R.id.echoadunits_content_image);

                else
                    imageView = itemView.findViewById(Utility.getRxID("echoadunits_content_image"));

                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);

                    final ImageView finalImageView = imageView;
                    final Bitmap finalBitmap = bitmap;
                    // The listener removes itself on its first call, so the sizing runs once, just
                    // before the first draw. Utility.getImageHeightAndWidth returns the height at
                    // index 0 and the width at index 1, and these are set as minimum sizes.
                    // Returning true lets that draw go ahead.
                    finalImageView.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    finalImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                                    int[] dim = Utility.getImageHeightAndWidth(finalImageView, finalBitmap);
                                    finalImageView.setMinimumHeight(dim[0]);
                                    finalImageView.setMinimumWidth(dim[1]);
                                    return true;
                                }
                            });
                    imageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The action is resolved at click time from the card's banner action,
                            // with the builder's banner action as fallback. A null result still
                            // sends event 5, only without postback URLs or parameters, and is then
                            // passed on to be opened.
                            Action action = Utility.getResolvedAction(cards.get(position).getBannerAction(), builder.getBannerAction(), builder, cards.get(position), null);
                            Utility.sendEvent(context, 5, true, action != null ? action.getPostbackUrls() : null, action != null ? action.getPostbackParameters() : null);
                            Utility.OpenAppOrBrowserFromUrl(context, action);
                        }
                    });
                }
            }

            String contentTitle = cards.get(position).getContentTitle();
            // Skips null, blank and the literal text "null", so a card whose title is "null" shows
            // no title view.
            if (contentTitle != null && !contentTitle.trim().isEmpty() && !contentTitle.equals("null")) {
                TextView tv_title;
                if (Utility.Rx == null)
                    tv_title = itemView.findViewById(R.id.echoadunits_content_title);

                else
                    tv_title = itemView.findViewById(Utility.getRxID("echoadunits_content_title"));

                if (tv_title != null) {
                    tv_title.setVisibility(View.VISIBLE);
                    tv_title.setText(contentTitle);
                    tv_title.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Action action = Utility.getResolvedAction(cards.get(position).getTitleAction(), builder.getTitleAction(), builder, cards.get(position), null);
                            Utility.sendEvent(context, 2, true, action != null ? action.getPostbackUrls() : null, action != null ? action.getPostbackParameters() : null);
                            Utility.OpenAppOrBrowserFromUrl(context, action);
                        }
                    });
                }
            }

            String contentBody = cards.get(position).getContentBody();
            if (contentBody != null && !contentBody.trim().isEmpty()) {
                // When coupon text is present, two HTML line breaks are added to the end of the
                // body. This check does not trim, so coupon text of only spaces adds the breaks
                // here while the coupon view below stays hidden.
                if (cards.get(position).getCouponText() != null && !cards.get(position).getCouponText().isEmpty())
                    contentBody = contentBody + "<br><br>";

                TextView tv_body;
                if (Utility.Rx == null)
                    tv_body = itemView.findViewById(R.id.echoadunits_content_body);

                else
                    tv_body = itemView.findViewById(Utility.getRxID("echoadunits_content_body"));

                if (tv_body != null) {
                    tv_body.setVisibility(View.VISIBLE);
                    // Resolved once at bind time, so the same Action object serves the body click
                    // listener and every link span in this body.
                    final Action bodyAction = Utility.getResolvedAction(cards.get(position).getBodyAction(), builder.getBodyAction(), builder, cards.get(position), null);
                    // setTextViewHTML returns the link count, and only with zero links does the
                    // whole body get a click listener. For example, "Save now" gives 0, so a tap
                    // on the body opens bodyAction. "Save <a href=...>here</a>" gives 1, so only
                    // the link reacts.
                    if (setTextViewHTML(tv_body, contentBody, context, bodyAction) == 0) {
                        tv_body.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Utility.sendEvent(context, 4, true, bodyAction != null ? bodyAction.getPostbackUrls() : null, bodyAction != null ? bodyAction.getPostbackParameters() : null);
                                Utility.OpenAppOrBrowserFromUrl(context, bodyAction);
                            }
                        });
                    }
                }
            }

            String couponText = cards.get(position).getCouponText();
            if (couponText != null && !couponText.trim().isEmpty()) {

                TextView tv_coupon;
                if (Utility.Rx == null)
                    tv_coupon = itemView.findViewById(R.id.echoadunits_content_coupon);

                else
                    tv_coupon = itemView.findViewById(Utility.getRxID("echoadunits_content_coupon"));

                if (tv_coupon != null) {
                    // The button shows its own label when one is given. Otherwise the layout's
                    // text stays until the first tap replaces it with the coupon code.
                    if (cards.get(position).getCouponButtonText() != null && !cards.get(position).getCouponButtonText().trim().isEmpty())
                        tv_coupon.setText(cards.get(position).getCouponButtonText());

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_coupon
                            .getLayoutParams();
                    // Alignment is read from the builder's card list at this position rather than
                    // from cards, so that list must hold at least position + 1 entries. An unknown
                    // value falls back to centring, the same as ALIGN_CENTER.
                    int alignment = builder.getCards().get(position).getCouponButtonAlignment();
                    switch (alignment) {
                        case Card.ALIGN_CENTER:
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            break;
                        case Card.ALIGN_LEFT:
                            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            break;
                        case Card.ALIGN_RIGHT:
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            break;
                        default:
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            break;
                    }

                    // addRule changed the existing params object in place; setting it back makes
                    // the view request a new layout.
                    tv_coupon.setLayoutParams(params);

                    tv_coupon.setVisibility(View.VISIBLE);
                    tv_coupon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((TextView) v).setText(couponText);

                            // A tap first swaps the label for the coupon code, then copies the
                            // code. The toast appears only if a clipboard service was returned.
                            // Event 12 and opening the action follow whether or not the copy
                            // happened.
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("coupon", couponText);
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(context, "Coupon copied to clipboard.", Toast.LENGTH_SHORT).show();
                            }

                            Action actionClicked = Utility.getResolvedAction(cards.get(position).getCouponAction(), builder.getCouponAction(), builder, cards.get(position), null);
                            Utility.sendEvent(context, 12, true, actionClicked != null ? actionClicked.getPostbackUrls() : null, actionClicked != null ? actionClicked.getPostbackParameters() : null);
                            Utility.OpenAppOrBrowserFromUrl(context, actionClicked);

                        }
                    });
                }
            }

            // If no content action resolves, neither the content button nor the content image is
            // shown. Button text takes precedence: the image is used only when the text is null or
            // empty.
            final Action contentAction = Utility.getResolvedAction(cards.get(position).getContentButtonAction(), builder.getContentButtonAction(), builder, cards.get(position), null);
            if (contentAction != null) {
                final Bitmap contentActionImage = cards.get(position).getContentButtonImageFromPath();
                String contentButtonText = cards.get(position).getContentButtonText();
                if (contentButtonText != null && !contentButtonText.isEmpty()) {
                    final Button contentActionButton;
                    if (Utility.Rx == null)
                        contentActionButton = itemView.findViewById(R.id.echoadunits_content_action_button);

                    else
                        contentActionButton = itemView.findViewById(Utility.getRxID("echoadunits_content_action_button"));

                    if (contentActionButton != null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentActionButton
                                .getLayoutParams();
                        // Same alignment rule as the coupon: the builder's card list at this
                        // position, centred by default.
                        int alignment = builder.getCards().get(position).getContentButtonAlignment();
                        switch (alignment) {
                            case Card.ALIGN_CENTER:
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                break;
                            case Card.ALIGN_LEFT:
                                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                break;
                            case Card.ALIGN_RIGHT:
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                break;
                            default:
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                break;
                        }

                        contentActionButton.setLayoutParams(params);

                        contentActionButton.setVisibility(View.VISIBLE);
                        contentActionButton.setText(cards.get(position).getContentButtonText());
                        contentActionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // contentAction is known to be non-null here, so its postback data
                                // is passed directly. The image branch below sends the same event
                                // 11.
                                Utility.sendEvent(context, 11, true, contentAction.getPostbackUrls(), contentAction.getPostbackParameters());
                                Utility.OpenAppOrBrowserFromUrl(context, contentAction);
                            }
                        });
                    }
                } else if (contentActionImage != null) {
                    final ImageView contentActionImageView;
                    if (Utility.Rx == null)
                        contentActionImageView = itemView.findViewById(R.id.echoadunits_content_action_image);

                    else
                        contentActionImageView = itemView.findViewById(Utility.getRxID("echoadunits_content_action_image"));

                    if (contentActionImageView != null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentActionImageView
                                .getLayoutParams();
                        // The image has its own alignment setting, separate from the button's.
                        int alignment = builder.getCards().get(position).getContentImageAlignment();
                        switch (alignment) {
                            case Card.ALIGN_CENTER:
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                break;
                            case Card.ALIGN_LEFT:
                                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                break;
                            case Card.ALIGN_RIGHT:
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                break;
                            default:
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                break;
                        }

                        contentActionImageView.setLayoutParams(params);

                        contentActionImageView.setVisibility(View.VISIBLE);
                        // Same one-shot pre-draw sizing as the banner, applied to the action
                        // image.
                        ViewTreeObserver vto = contentActionImageView.getViewTreeObserver();
                        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                contentActionImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                                int[] dim = Utility.getImageHeightAndWidth(contentActionImageView, contentActionImage);
                                contentActionImageView.setMinimumHeight(dim[0]);
                                contentActionImageView.setMinimumWidth(dim[1]);
                                return true;
                            }
                        });
                        contentActionImageView.setImageBitmap(contentActionImage);
                        contentActionImageView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Utility.sendEvent(context, 11, true, contentAction.getPostbackUrls(), contentAction.getPostbackParameters());
                                Utility.OpenAppOrBrowserFromUrl(context, contentAction);
                            }
                        });
                    }
                }
            }
            // The view is added to the container only after every part is bound. The PagerAdapter
            // contract expects instantiateItem to add the view it returns.
            container.addView(itemView);
        }

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem returned as its key.
        container.removeView((View) object);
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same start, end and flags. The link text
     * stays the same, but a tap runs this handler instead of the default URL opening.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final Context context, final Action action) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                try {
                    // The link's URL is sent with event 17, along with the postbacks of the
                    // resolved body action when there is one.
                    Utility.sendEvent(context, 17, span.getURL(), action != null ? action.getPostbackUrls() : null, action != null ? action.getPostbackParameters() : null);
                    if (action != null) {
                        // The resolved body action is reused with its URL overwritten by the
                        // link's URL, and that change stays on the object after the tap. With no
                        // action, a new deep-link action is built from the URL alone.
                        action.setUrl(span.getURL());
                        Utility.OpenAppOrBrowserFromUrl(context, action);
                    } else {
                        Action novalueAction = new Action(span.getURL(), Action.URL_ACTION_TYPE_DEEP_LINK);
                        Utility.OpenAppOrBrowserFromUrl(context, novalueAction);
                    }
                } catch (Exception e) {
                    Logger.Log("d", TAG, "url error link:" + span.getURL());
                    Logger.LogException(TAG, e);
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // The URLSpan is dropped so that only the ClickableSpan handles taps on that range.
        strBuilder.removeSpan(span);
    }

    /**
     * Sets text to the textfield, selects links and adds onClickListeners
     *
     * @param text    : TextView that receives the text
     * @param html    : String that may contain html, doesn't have to
     * @param context : Context
     * @return Amount of links
     */

    private int setTextViewHTML(TextView text, String html, Context context, Action action) {
        // Html.fromHtml turns tags into spans, for example <a> into URLSpan and <br> into line
        // breaks. The SpannableStringBuilder copy lets those spans be swapped.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Spans are collected over the whole text up front, so replacing them inside the loop does
        // not disturb the iteration.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span, context, action);
        }
        text.setText(strBuilder);
        // LinkMovementMethod routes taps to the ClickableSpans; without it the links would not
        // react.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        return urls.length;
    }
}
