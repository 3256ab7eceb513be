/*
 * Builds the rows of a scrolling list from content items, each either a block laid out by a
 * template or a row offering the remaining blocks. For each template, BlockRowHolder turns the
 * element tree into nested LinearLayouts once, sizing every child as a fraction of the container
 * width, and keeps each widget in a map under its layout id. getView reuses that holder for
 * recycled rows and binds a block's labels, text areas and images onto those widgets by layout id.
 * Labels and text areas are parsed as HTML, and their links are turned into spans that report taps
 * to the BlockClickListener instead of acting on their own.
 */
package com.aldezo.main.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.aldezo.main.alert.Alignment;
import com.aldezo.main.alert.Media;
import com.aldezo.main.alert.ManagerElement;
import com.aldezo.main.alert.ManagerElement.Orientation;
import com.aldezo.main.alert.BlockLabel;
import com.aldezo.main.alert.BlockLabel.ActionType;
import com.aldezo.main.alert.BlockImage;
import com.aldezo.main.alert.LayoutElement;
import com.aldezo.main.alert.SpacerElement;
import com.aldezo.main.alert.ModelBase;
import com.aldezo.main.alert.BlockTextArea;
import com.aldezo.main.alert.ImageElement;
import com.aldezo.main.alert.Block;
import com.aldezo.main.alert.ContentPage;
import com.aldezo.main.alert.TextAreaElement;
import com.aldezo.main.alert.BlocksRemaining;
import com.aldezo.main.alert.LabelElement;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.ImageLoader;
import com.aldezo.main.customviews.ElementLayout;
import com.aldezo.main.customviews.TypefaceTextView;
import com.aldezo.main.util.DateFormatter;
import com.aldezo.main.util.ListTagHandler;
import com.aldezo.ucemergency.R;

import java.util.List;

import static com.aldezo.main.util.EmailValidator.toColor;

/**
 * Adapter over a mixed item list; every item must be a Block or a BlocksRemaining, since getView
 * and getItemViewType cast anything that is not a BlocksRemaining to Block.
 */
public class BlockListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Pixel width that template fractions are multiplied by; every width, margin and spacer height
     * below derives from it.
     */
    private int containerWidth;
    /**
     * Templates keyed by a block's layout manager id; the index of a key in this array doubles as
     * the row's view type.
     */
    private SparseArray<ManagerElement> templates;
    private List<ModelBase> items;
    private BlockClickListener listener;
    /**
     * Only sort_by_date adds a timestamp line to rows; any other value or null leaves rows without
     * one.
     */
    private ContentPage.SortOrder sortMode;

    public BlockListAdapter(Context context, SparseArray<ManagerElement> templates, List<ModelBase> items, int containerWidth, ContentPage.SortOrder mode, BlockClickListener listener) {
        super();
        this.context = context;
        this.templates = templates;
        this.containerWidth = containerWidth;
        this.items = items;
        this.listener = listener;
        this.sortMode = mode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * One view type per template, plus one more slot.
     */
    @Override
    public int getViewTypeCount() {
        return templates.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // remaining-blocks rows are not recycled
        if (items.get(position) instanceof BlocksRemaining) {
            return -1;
        }
        // The view type is the template's index, so a recycled row handed back by the list was
        // built from the same template as the block now being bound.
        return templates.indexOfKey(((Block) items.get(position)).getLayoutManagerId());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (items.get(position) instanceof BlocksRemaining) {
            BlocksRemaining remaining = (BlocksRemaining) items.get(position);

            View remainingRow = LayoutInflater.from(context).inflate(R.layout.listitem_get_remaining_blocks, parent, false);

            TextView remainingText = remainingRow.findViewById(R.id.textViewRemainingBlocks);

            // Counts above one use the plural wording; a count of one or less uses the singular.
            if (remaining.getBlocksRemaining() > 1) {
                remainingText.setText(remaining.getBlocksRemaining() + " blocks remaining");
            } else {
                remainingText.setText(remaining.getBlocksRemaining() + " block remaining");

            }

            Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_add_24dp);
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.colorPrimary));

            remainingText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            // The drawable padding and the row height fixed from the dimension resource are in
            // pixels.
            remainingText.setCompoundDrawablePadding(16);
            remainingText.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.re_blocks_remaining_row_height);

            // The item is read again by position at tap time and passed to the listener; with no
            // listener the tap does nothing.
            remainingRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRemainingBlocksClick((BlocksRemaining) items.get(position));
                    }
                }
            });

            return remainingRow;
        } else {

            Block item = (Block) items.get(position);
            BlockRowHolder holder;
            View blockRow;

            // A fresh row is a white vertical LinearLayout holding the template's widget tree and,
            // in date mode, a timestamp line below it.
            if (convertView == null) {
                blockRow = new LinearLayout(context);
                ((LinearLayout) blockRow).setBackgroundColor(Color.WHITE);
                ((LinearLayout) blockRow).setOrientation(LinearLayout.VERTICAL);
                // build fills the holder's map with every widget of the template, the nested
                // containers included.
                holder = new BlockRowHolder(context, templates.get(item.getLayoutManagerId()), containerWidth);
                holder.build();

                // buildContainer registers each container under its own layout id, so looking up
                // the template's layout id returns the root of the built tree.
                ViewGroup blockContent = (ViewGroup) holder.findView(templates.get(item.getLayoutManagerId()).getLayoutId());

                ((LinearLayout) blockRow).addView(blockContent);

                // Whether a row has a timestamp is decided only when the row is built; a recycled
                // row keeps what it had at build time.
                if ((sortMode != null) && (sortMode == ContentPage.SortOrder.sort_by_date)) {
                    View timestampView = LayoutInflater.from(context).inflate(R.layout.block_timestamp, blockContent, false);

                    holder.dateView = (TypefaceTextView) timestampView.findViewById(R.id.textViewTimeStamp);
                    // Left padding is 5% of the container width, for example 54 px when the width
                    // is 1080.
                    holder.dateView.setPadding((int) (containerWidth * .05f), 0, 0, 0);

                    ((LinearLayout) blockRow).addView(timestampView);
                }

                // The holder rides on the row's tag so that a recycled row gives back its widget
                // map without searching the view tree.
                blockRow.setTag(holder);
            } else {
                blockRow = convertView;
                holder = (BlockRowHolder) blockRow.getTag();
            }

            // The map covers the whole nested tree, so a label, text area or image is found by
            // layout id whatever container it sits in.
            SparseArray<View> widgets = holder.getViews();

            for (BlockLabel label : item.getLabels()) {
                // Each label is matched to its widget by position key; a key the template never
                // registered yields null and the label is skipped.
                TextView textField = ((TextView) widgets.get(label.getLayoutId()));


                if (textField != null) {

                    // Every text field is built inside an ElementLayout, which stored its original
                    // layout params when it was built.
                    ElementLayout cParent = (ElementLayout) textField.getParent();

                    // A label is shown only when its count is zero and its text is not empty;
                    // otherwise the field is hidden.
                    if ((label.getHidden() == 0) && (((label.getText().length() > 0)))) {
                        textField.setText(label.getText());
                        textField.setVisibility(View.VISIBLE);
                        // bindTextCell replaces the text set just above with HTML-parsed or linked
                        // text, depending on the label's action type.
                        this.bindTextCell(label, textField);

                        // A recycled row may carry the shrunken params set in the hidden branch
                        // below, so a visible label restores the container's built params with
                        // their margins.
                        if (((ViewGroup) textField.getParent()).getLayoutParams() instanceof LinearLayout.LayoutParams) {
                            cParent.setLayoutParams(cParent.getBuiltLayoutParams());
                        }
                    } else {
                        textField.setVisibility(View.GONE);

                        // When the label is hidden its container keeps its width but its height
                        // becomes WRAP_CONTENT, so it no longer holds its built size.
                        ViewGroup.LayoutParams xParm = cParent.getLayoutParams();

                        cParent.setLayoutParams(new LinearLayout.LayoutParams(xParm.width, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }

                }

            }

            for (BlockTextArea textArea : item.getTextAreas()) {
                TextView textAreaField = (TextView) widgets.get(textArea.getLayoutId());

                // setup
                if ((textAreaField != null) && (textArea.getHidden() == 0) && (textArea.getText().length() > 0)) {
                    textAreaField.setVisibility(View.VISIBLE);

                    // The cursor is coloured into a copy with bold tags, so binding the same item
                    // again starts from the stored text.
                    String html = this.applyHtmlColor(textArea.getText(), ContextCompat.getColor(context, R.color.re_color_text_area_bold));
                    // Sets the trimmed plain text of the parsed HTML; setHtmlText on the next line
                    // then replaces it with the spanned version.
                    textAreaField.setText(trimSpan(Html.fromHtml(html, null, new ListTagHandler()), 0, Html.fromHtml(html, null, new ListTagHandler()).length()).toString());

                    // The text left on screen comes from setHtmlText: trimmed at both ends, with
                    // each URL span reporting to onLinkClick.
                    setHtmlText(textAreaField, html);

                    textAreaField.setLinksClickable(true);
                    textAreaField.setMovementMethod(LinkMovementMethod.getInstance());
                    textAreaField.setLinkTextColor(ContextCompat.getColor(context, R.color.re_color_link_item));
                }
                // teardown
                else {
                    if (textAreaField != null) {
                        textAreaField.setVisibility(View.GONE);
                    }
                }

                // resize
                if (textAreaField != null) {
                    // On every bind, shown or hidden, the text area's parent keeps its width and
                    // gets a WRAP_CONTENT height.
                    LinearLayout aParent = (LinearLayout) textAreaField.getParent();
                    ViewGroup.LayoutParams aParm = aParent.getLayoutParams();

                    aParent.setLayoutParams(new LinearLayout.LayoutParams(aParm.width, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

            }

            for (BlockImage image : item.getImages()) {
                ImageView imageItem = (ImageView) widgets.get(image.getLayoutId());
                // A hidden image takes no room, like a hidden label or text area.
                imageItem.setVisibility(image.getHidden() == 0 ? View.VISIBLE : View.GONE);
                if (image.getHidden() != 0) {
                    continue;
                }
                // FIT_XY stretches the bitmap to the computed box; the aspect ratio is kept by the
                // height calculation below.
                imageItem.setScaleType(ImageView.ScaleType.FIT_XY);

                double aspect_ratio = image.getAspectRatio();

                ViewGroup.LayoutParams layoutParams = imageItem.getLayoutParams();
                // Height is derived from the built width, for example a width of 540 and an aspect
                // ratio of 1.5 give 360.
                layoutParams.height = (int) Math.round(((double) imageItem.getLayoutParams().width) / aspect_ratio);

                // The media URL asks for the image at the exact pixel size just computed.
                final String mediaUrl = ApiClient.getInstance(context).buildMediaUrl(Integer.toString(imageItem.getLayoutParams().width),
                        Integer.toString(imageItem.getLayoutParams().height), image.getImageName());

                // A local file name is built only when the image has media attached; otherwise
                // null is passed on to the loader and the click listener.
                final String fileName = image.getMedia() != null ? Media.buildFileName(image.getMedia(), imageItem.getLayoutParams().width,
                        imageItem.getLayoutParams().height) : null;

                // Both load callbacks are empty, so the row does not react when a load succeeds or
                // fails.
                ImageLoader.load(context, fileName, mediaUrl, imageItem, new ImageLoader.LoadCallback() {
                    public void onLoaded() {
                    }

                    public void onFailed() {
                    }
                });

                // The click hands the listener the same URL and file name that were used for
                // loading.
                imageItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onImageClick(mediaUrl, fileName);
                        }
                    }
                });
            }

            // The date text is relative to the block's last-modified time; dateView exists only
            // for rows built in date mode.
            if ((sortMode != null) && (sortMode == ContentPage.SortOrder.sort_by_date)) {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(DateFormatter.relativeTimeFromMillis(item.getLastModified(), DateFormatter.dateTimeFormat, true));
            } else {
                // Rows built outside date mode have no dateView, hence the null check.
                if (holder.dateView != null) {
                    holder.dateView.setVisibility(View.GONE);
                }
            }

            return blockRow;
        }
    }

    /**
     * Holds the widgets built for one template, keyed by layout id, so a recycled row is rebound
     * by key lookups alone.
     */
    private static class BlockRowHolder {
        /**
         * If two elements share a layout id, the view registered last replaces the earlier one.
         */
        SparseArray<View> views = new SparseArray<>();
        ManagerElement template;
        int width;
        Context context;
        /**
         * Set by getView only in date mode; null otherwise.
         */
        TextView dateView;

        public BlockRowHolder(Context context, ManagerElement template, int width) {
            this.template = template;
            this.width = width;
            this.context = context;
        }

        public void putView(View view, int key) {
            views.put(key, view);
        }

        public SparseArray<View> getViews() {
            return views;
        }

        public View findView(int key) {
            return views.get(key);
        }

        public void build() {
            buildContainer(width, template);
        }

        /**
         * Builds one container and, recursively, its children; each child's width is a fraction of
         * the container's inner width, and nested containers start again from that inner width.
         */
        private View buildContainer(int widget_width, ManagerElement container) {
            ElementLayout layout = new ElementLayout(context);

            // The container's width fraction applies to the width it is given, for example 0.5 of
            // 1080 gives 540.
            int layout_width = (int) Math.round(container.getWidth() * widget_width);

            switch (container.getOrientation()) {
                case vertical:
                    layout.setOrientation(LinearLayout.VERTICAL);
                    break;
                case horizontal:
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    break;
            }

            // A weight sum of 1.0 is set, but no child params here set a weight, so sizes come
            // from the pixel widths.
            layout.setWeightSum(1.0f);

            // The minimum height is the template value rounded, not scaled by width the way spacer
            // heights are.
            layout.setMinimumHeight((int) Math.round(container.getMinHeight()));

            if (container.getBackgroundColor() != 0) {
                layout.setBackgroundColor(toColor(container.getBackgroundColor()));
            }

            layout.setLayoutParams(createWeightedParams(layout_width, container));
            // Children share the width left inside the container's margins.
            layout_width = layout.getLayoutParams().width;

            // These params are kept so getView can restore them after hiding a label has replaced
            // them with WRAP_CONTENT ones.
            layout.setBuiltLayoutParams((LayoutParams) layout.getLayoutParams());

            for (LayoutElement element : container.getElements()) {
                if (element instanceof TextAreaElement) {
                    TypefaceTextView textItem = new TypefaceTextView(context, null);
                    int text_width = (int) Math.round(element.getWidth() * layout_width);
                    textItem.setLayoutParams(createWeightedParams(text_width, element));
                    textItem.setLinksClickable(true);
                    textItem.setMovementMethod(LinkMovementMethod.getInstance());
                    textItem.setLinkTextColor(ContextCompat.getColor(context, R.color.re_color_link_item));

                    TextAreaElement textObject = (TextAreaElement) element;
                    textItem.setCustomTypeface(textObject.getFontStyle());
                    textItem.setGravity(BlockListAdapter.gravityFlags(textObject.getAlignment()));
                    textItem.setTextSize(textObject.getFontSize());
                    textItem.setLineSpacing(0.0f, 1.15f);
                    textItem.setSingleLine(false);

                    // A zero colour value means keep the default colour; toColor is only called
                    // for non-zero values.
                    if (textObject.getColor() != 0) {
                        textItem.setTextColor(toColor(textObject.getColor()));
                    }

                    if (element.getBackgroundColor() != 0) {
                        textItem.setBackgroundColor(toColor(element.getBackgroundColor()));
                    }

                    layout.addView(textItem);
                    this.putView(textItem, element.getLayoutId());
                } else if (element instanceof ImageElement) {
                    ImageView textAssetView = new ImageView(context);
                    int text_asset_width = (int) Math.round(element.getWidth() * layout_width);
                    // Images use createChildParams, which keeps the full width and adds margins
                    // outside it, whereas text uses createWeightedParams, which takes margins out
                    // of the width.
                    LayoutParams assetParams = createChildParams(text_asset_width, element);

                    textAssetView.setLayoutParams(assetParams);

                    layout.addView(textAssetView);

                    this.putView(textAssetView, element.getLayoutId());

                } else if (element instanceof LabelElement) {
                    TypefaceTextView textView = new TypefaceTextView(context, null);
                    int text_width = (int) Math.round(element.getWidth() * layout_width);

                    textView.setLayoutParams(createWeightedParams(text_width, element));

                    LabelElement block = (LabelElement) element;

                    textView.setCustomTypeface(block.getFontStyle());
                    textView.setTextColor(ContextCompat.getColor(context, R.color.re_color_label_bold));
                    textView.setLineSpacing(0.0f, 1.15f);

                    textView.setTextSize(block.getFontSize());
                    if (block.getColor() != 0) {
                        textView.setTextColor(toColor(block.getColor()));
                    }

                    if (element.getBackgroundColor() != 0) {
                        textView.setBackgroundColor(toColor(element.getBackgroundColor()));
                    }

                    layout.addView(textView);
                    this.putView(textView, element.getLayoutId());
                } else if (element instanceof SpacerElement) {
                    FrameLayout textPlace = new FrameLayout(context);
                    // A spacer only takes up room; it has a width and, in a vertical container, a
                    // height.
                    int placeholder_width = (int) Math.round(element.getWidth() * layout_width);
                    textPlace.setLayoutParams(new LayoutParams(placeholder_width, LayoutParams.WRAP_CONTENT));

                    if (container.getOrientation() == Orientation.vertical) {
                        ViewGroup.LayoutParams phParams = textPlace.getLayoutParams();

                        // Spacer height is a fraction of the inner width, for example 0.1 of 900
                        // gives 90 px; in horizontal containers it stays WRAP_CONTENT.
                        phParams.height = (int) (layout_width * element.getMinHeight());
                    }
                    layout.addView(textPlace);
                    this.putView(textPlace, element.getLayoutId());
                } else if (element instanceof ManagerElement) {
                    // Nested containers get the inner width and register their own widgets in the
                    // same map.
                    layout.addView(buildContainer(layout_width, (ManagerElement) element));
                }

            }

            // The container is registered after its children, so a nested container is already in
            // the map when its parent is added.
            this.putView(layout, container.getLayoutId());

            return layout;
        }

        /**
         * Gives the element its width minus both side margins, with all four margins measured as
         * fractions of that width.
         */
        private static LayoutParams createWeightedParams(int layout_width, LayoutElement element) {
            LayoutParams params;
            // For example a width of 1000 with left and right margins of 0.05 gives 50 + 50,
            // leaving 900 for the view.
            int spacerWidth = (int) Math.round(((double) layout_width) * element.getMarginRight()) + (int) Math.round(((double) layout_width) * element.getMarginLeft());
            params = new LayoutParams(layout_width - spacerWidth, LayoutParams.WRAP_CONTENT);
            int left = (int) Math.round(((double) layout_width) * element.getMarginLeft());
            int bottom = (int) Math.round(((double) layout_width) * element.getMarginTop());
            int top = (int) Math.round(((double) layout_width) * element.getMarginBottom());
            int right = (int) Math.round(((double) layout_width) * element.getMarginRight());
            // The variable named bottom holds the top margin and goes in setMargins' top slot, so
            // each margin lands on its own side, vertical ones also scaled by width.
            params.setMargins(left, bottom, right, top);
            return params;
        }

        /**
         * Unlike createWeightedParams, the width is kept whole, so the view plus its margins take
         * more than layout_width.
         */
        private static LayoutParams createChildParams(int layout_width, LayoutElement element) {
            LayoutParams params;
            params = new LayoutParams(layout_width, LayoutParams.WRAP_CONTENT);
            int left = (int) Math.round(((double) layout_width) * element.getMarginLeft());
            int bottom = (int) Math.round(((double) layout_width) * element.getMarginTop());
            int right = (int) Math.round(((double) layout_width) * element.getMarginRight());
            int top = (int) Math.round(((double) layout_width) * element.getMarginBottom());
            params.setMargins(left, bottom, right, top);
            return params;
        }
    }

    /**
     * Maps template alignment to gravity; LEFT and any value not listed fall back to START.
     */
    private static int gravityFlags(Alignment gravity) {
        switch (gravity) {
            case LEFT:
                return Gravity.START;
            case RIGHT:
                return Gravity.END;
            case CENTER:
                return Gravity.CENTER;
            default:
                return Gravity.START;
        }
    }

    /**
     * Copies the parsed HTML into an editable builder and removes only trailing whitespace.
     */
    private SpannableStringBuilder fromSpanned(Spanned result) {
        return trimmed(new SpannableStringBuilder(result));
    }

    /**
     * Trims whitespace at both ends of the range i to j; for example "  ab \n" with 0 and 6 moves
     * i to 2 and j to 4 and returns "ab", while an all-whitespace range comes back empty.
     */
    private CharSequence trimSpan(CharSequence source, int i, int j) {
        while (i < j && Character.isWhitespace(source.charAt(i))) {
            i++;
        }
        while (j > i && Character.isWhitespace(source.charAt(j - 1))) {
            j--;
        }
        return source.subSequence(i, j);
    }

    /**
     * A null span becomes an empty builder; otherwise trailing whitespace is cut, for example
     * "Hi\n\n" becomes "Hi".
     */
    private SpannableStringBuilder trimmed(SpannableStringBuilder span) {
        if (span == null) {
            span = new SpannableStringBuilder("");
        } else {
            int i = span.length();

            // The empty loop only moves i back; when everything is whitespace i ends at -1 and the
            // result is empty.
            while (--i >= 0 && Character.isWhitespace(span.charAt(i))) {
            }

            span = new SpannableStringBuilder(span.subSequence(0, i + 1));
        }

        return span;
    }

    /**
     * Sets a label's final text: plain HTML when it has no action, or a single link built from its
     * action data whose tap goes to the listener as an intent.
     */
    private void bindTextCell(final BlockLabel contact, TextView textField) {
        if (contact.getActionType() != ActionType.none) {
            textField.setLinksClickable(true);
            SpannableStringBuilder linkBuilder;
            // Each action case wraps the label text in an anchor whose href comes from the action
            // data with a scheme added, then swaps the URL spans for clickable ones.
            switch (contact.getActionType()) {
                case link:
                    linkBuilder = new SpannableStringBuilder(Html.fromHtml(linkHtml(contact.getText(), contact.getActionData()), null, new ListTagHandler()));
                    URLSpan[] myURLSpans = linkBuilder.getSpans(0, linkBuilder.length(), URLSpan.class);

                    for (URLSpan span : myURLSpans) {
                        makeLinkClickable(linkBuilder, span);
                    }

                    textField.setMovementMethod(LinkMovementMethod.getInstance());
                    textField.setLinkTextColor(ContextCompat.getColor(context, R.color.re_color_link_item));
                    textField.setText(linkBuilder);
                    break;
                case phone:
                    linkBuilder = new SpannableStringBuilder(Html.fromHtml(telLinkHtml(contact.getText(), contact.getActionData()), null, new ListTagHandler()));
                    myURLSpans = linkBuilder.getSpans(0, linkBuilder.length(), URLSpan.class);

                    for (URLSpan span : myURLSpans) {
                        makeLinkClickable(linkBuilder, span);
                    }

                    textField.setMovementMethod(LinkMovementMethod.getInstance());
                    textField.setLinkTextColor(ContextCompat.getColor(context, R.color.re_color_link_item));
                    textField.setText(linkBuilder);
                    break;
                case email:
                    linkBuilder = new SpannableStringBuilder(Html.fromHtml(mailLinkHtml(contact.getText(), contact.getActionData()), null, new ListTagHandler()));
                    myURLSpans = linkBuilder.getSpans(0, linkBuilder.length(), URLSpan.class);

                    for (URLSpan span : myURLSpans) {
                        makeLinkClickable(linkBuilder, span);
                    }

                    textField.setMovementMethod(LinkMovementMethod.getInstance());
                    textField.setLinkTextColor(ContextCompat.getColor(context, R.color.re_color_link_item));
                    textField.setText(linkBuilder);
                    break;
                case map:
                    linkBuilder = new SpannableStringBuilder(Html.fromHtml(mapLinkHtml(contact.getText(), contact.getActionData()), null, new ListTagHandler()));
                    myURLSpans = linkBuilder.getSpans(0, linkBuilder.length(), URLSpan.class);

                    for (URLSpan span : myURLSpans) {
                        makeLinkClickable(linkBuilder, span);
                    }

                    textField.setMovementMethod(LinkMovementMethod.getInstance());
                    textField.setLinkTextColor(ContextCompat.getColor(context, R.color.re_color_link_item));
                    textField.setText(linkBuilder);
                    break;
                // Action types other than the four handled keep the plain label text, without HTML
                // parsing or links.
                default:
                    textField.setText(contact.getText());
                    break;
            }
        } else {
            // Labels with no action are parsed as HTML without the list tag handler, and only
            // trailing whitespace is trimmed.
            Spanned html = Html.fromHtml(contact.getText());
            textField.setText(fromSpanned(html));
        }
    }

    /**
     * Trims the parsed HTML at both ends, then makes each URL span pass its original URLSpan to
     * onLinkClick.
     */
    private void setHtmlText(TextView view, String html) {
        CharSequence text = trimSpan(Html.fromHtml(html, null, new ListTagHandler()), 0, Html.fromHtml(html,
                null, new ListTagHandler()).toString().length());

        SpannableStringBuilder linkBuilder = new SpannableStringBuilder(text);
        URLSpan[] myURLSpans = linkBuilder.getSpans(0, text.length(), URLSpan.class);

        for (URLSpan span : myURLSpans) {
            makeSpanClickable(linkBuilder, span);
        }

        view.setText(linkBuilder);
    }

    /**
     * Puts a ClickableSpan on the range and flags of the URL span and removes the URL span, so a
     * tap reaches the listener instead of URLSpan's own handling.
     */
    private void makeLinkClickable(final SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String address = span.getURL();

                // For mailto links the prefix is removed and added back before parsing, so in both
                // branches the intent is ACTION_VIEW with the link as its data.
                if (address.startsWith("mailto:")) {
                    address = address.replaceFirst("mailto:", "");

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri data = Uri.parse("mailto:" + address);
                    intent.setData(data);

                    if (listener != null) {
                        listener.onIntent(intent);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(span.getURL()));

                    if (listener != null) {
                        listener.onIntent(intent);
                    }
                }

            }
        };
        // The range and flags were read before the URL span is removed, since they can no longer
        // be read from the builder afterwards.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Like makeLinkClickable, but it hands the listener the original URLSpan rather than an
     * intent, leaving the listener to decide what to do with the URL.
     */
    private void makeSpanClickable(final SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLinkClick(span);
                }
            }
        };

        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * For example a title of Call with data 123 gives an anchor whose href is tel:123.
     */
    private String telLinkHtml(String title, String linkable) {
        return "<a href=\"tel:" + linkable + "\">" + title + "</a>";
    }

    private String linkHtml(String title, String linkable) {
        return "<a href=\"" + linkable + "\">" + title + "</a>";
    }

    private String mailLinkHtml(String title, String linkable) {
        return "<a href=\"mailto:" + linkable + "\">" + title + "</a>";
    }

    /**
     * Builds a geo URI with a 0,0 position and the action data as the search query, for example
     * geo:0,0?q=Main St.
     */
    private String mapLinkHtml(String title, String linkable) {
        return "<a href=\"geo:0,0?q=" + linkable + "\">" + title + "</a>";
    }

    /**
     * Turns h1 to h3 into bold and then wraps every b and strong tag in a font tag of the given
     * colour; only tags with no attributes match.
     */
    private String applyHtmlColor(String text, int color) {
        String[] bolds = new String[] { "b", "strong" };
        String[] headers = new String[] { "h1", "h2", "h3" };

        // Keeps the low 24 bits as six hex digits, for example 0xFF3366CC becomes #3366cc.
        String hexColor = String.format("#%06x", 0xffffff & color);

        // convert all headers to bold
        for (String header : headers) {
            // Headers are turned into b before the colouring loop so that they are coloured too;
            // for example <h2>T</h2> ends up as <font color="#3366cc"><b>T</b></font>.
            text = text.replaceAll("<" + header + ">", "<b>").replaceAll("</" + header + ">", "</b>");
        }

        for (String bold : bolds) {
            text = text.replaceAll("<" + bold + ">", "<font color=\"" + hexColor + "\"><" + bold + ">")
                    .replaceAll("</" + bold + ">", "</" + bold + "></font>");
        }

        return text;
    }

    /**
     * Receives every tap from the rows; each call site checks for a null listener first, so with
     * none set, taps are dropped.
     */
    public interface BlockClickListener {
        public void onLinkClick(URLSpan span);

        public void onImageClick(String url, String localPath);

        public void onRemainingBlocksClick(BlocksRemaining remaining);

        public void onIntent(Intent intent);
    }
}
