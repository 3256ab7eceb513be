/*
 * Feeds a list view from one mixed list of ChannelGroup, Channel and Caption objects. Groups and
 * channels share one row layout, and captions use a separate header layout. The constructor reads
 * a set of boolean resources once; each one can force a single text field to stay hidden whatever
 * the model holds. It also decides whether headers are shown at all, which happens only when the
 * list has both groups and channels. getView picks a holder type by the item's class and inflates
 * a new view when a recycled view carries the other holder type. Channel rows get a status colour
 * from channelColors through findLabelColor, and isEnabled makes captions unclickable.
 */
package com.aldezo.main.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldezo.main.alert.Media;
import com.aldezo.main.alert.Caption;
import com.aldezo.main.alert.Channel;
import com.aldezo.main.alert.ChannelGroup;
import com.aldezo.main.alert.ChannelStatusType;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.ImageLoader;
import com.aldezo.main.customviews.TypefaceTextView;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.settings.SettingsStore;
import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.util.List;

public class ChannelListAdapter extends BaseAdapter {

    /**
     * Any element that is neither a ChannelGroup nor a Channel is cast to Caption in getView, so
     * the list must hold only these three types.
     */
    private List<Object> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Searched by id in findLabelColor, where the first entry with a matching id decides the
     * colour, so the order of this list matters.
     */
    private List<ChannelStatusType> channelColors;
    /**
     * Computed once in the constructor, so later additions to or removals from items never change
     * whether headers collapse.
     */
    private boolean headersVisible;

    /**
     * Each hide flag below comes from a bool resource; when it is true, the matching view is set
     * to GONE even if the model has text for it.
     */
    private boolean hideChannelName;

    private boolean hideDescription;
    private boolean hideLabel1;
    private boolean hideLabel2;
    private boolean hideLabel3;
    private boolean hideLabel4;

    private boolean hideText1;
    private boolean hideText2;
    private boolean hideText3;
    private boolean hideText4;

    private boolean hideGroupName;
    private boolean hideGroupDescription;

    /**
     * Group rows have no label 4 flags because getView always hides the label 4 pair on group
     * rows.
     */
    private boolean hideGroupLabel1;
	private boolean hideGroupLabel2;
	private boolean hideGroupLabel3;
    private boolean hideGroupText1;
	private boolean hideGroupText2;
	private boolean hideGroupText3;


    /**
     * items is kept by reference, so the adapter sees any later edits the caller makes to that
     * list.
     */
    public ChannelListAdapter(Context context, List<Object> items, List<ChannelStatusType> channelColors) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.channelColors = channelColors;
        headersVisible = this.hasGroupsAndChannels();

        hideChannelName = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_channel_name);

        hideDescription = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_description);
        hideLabel1 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_label_1);
        hideLabel2 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_label_2);
        hideLabel3 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_label_3);
        hideLabel4 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_label_4);

        hideText1 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_text_1);
        hideText2 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_text_2);
        hideText3 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_text_3);
        hideText4 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_text_4);

        hideGroupName = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_group_name);
        hideGroupDescription = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_group_description);

		hideGroupLabel1 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_group_label_1);
		hideGroupLabel2 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_group_label_2);
		hideGroupLabel3 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_group_label_3);
        hideGroupText1 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_group_text_1);
		hideGroupText2 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_group_text_2);
		hideGroupText3 = context.getResources().getBoolean(R.bool.lf_force_hide_listitem_group_text_3);

    }

    /**
     * Counts groups and channels while ignoring captions, and returns true only when both counts
     * are above zero. For example, [Caption, Group, Group] gives page=2 and item=0, so the result
     * is false. An empty list also gives false.
     */
    private boolean hasGroupsAndChannels() {
        int page = 0;
        int item = 0;
        for (Object i : items) {
            if (i instanceof Channel) {
                item++;
            }
            if (i instanceof ChannelGroup) {
                page++;
            }
        }

        if (page == 0 || item == 0) {
            return false;
        }
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is simply the position, so it is not stable when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The lint suppression covers the header inflate further down, which passes null instead of
     * parent.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;

        if (items.get(position) instanceof ChannelGroup
                || items.get(position) instanceof Channel) {
            // A fresh row is inflated when there is no recycled view or when the recycled one is a
            // header. In every other case the tag is an ItemViewHolder and is reused as it is.
            if (convertView == null || convertView.getTag() instanceof GroupHeaderViewHolder) {
                convertView = inflater.inflate(R.layout.listitem_main, parent, false);
                holder = new ItemViewHolder();
                holder.channelName = convertView.findViewById(R.id.textViewChannelName);
                holder.description = convertView.findViewById(R.id.textViewDescription);

                holder.label1Title = convertView.findViewById(R.id.textViewLabel1_Title);
                holder.label1Text = convertView.findViewById(R.id.textViewLabel1_Text);
                holder.label2Title = convertView.findViewById(R.id.textViewLabel2_Title);
                holder.label2Text = convertView.findViewById(R.id.textViewLabel2_Text);

                holder.label3Title = convertView.findViewById(R.id.textViewLabel3_Title);
                holder.label3Text = convertView.findViewById(R.id.textViewLabel3_Text);
                holder.label4Title = convertView.findViewById(R.id.textViewLabel4_Title);
                holder.label4Text = convertView.findViewById(R.id.textViewLabel4_Text);

                // Image
                holder.iconView = convertView.findViewById(R.id.imageViewIcon);
                // Traffic light
                holder.statusIndicator = convertView.findViewById(R.id.status_indicator);
                // Chevron
                ImageView chevronView = convertView.findViewById(R.id.imageViewChevron);

                convertView.setTag(holder);

            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            // The same pixel size is used in two forms: as a string for both dimensions of the
            // media URL, and as an int for the local asset file name. For example, 96 px gives dim
            // "96" and size 96.
            String dim = Integer
                    .toString(context.getResources().getDimensionPixelSize(R.dimen.re_main_listitem_icon_size));
            int size = context.getResources().getDimensionPixelSize(R.dimen.re_main_listitem_icon_size);

            // Group Page entry
            if (items.get(position) instanceof ChannelGroup) {
                ChannelGroup page = (ChannelGroup) items.get(position);

                // Group rows never show the label 4 pair. It must still be set to GONE here
                // because a recycled row may last have shown a channel whose label 4 was visible.
                holder.label4Title.setVisibility(TextView.GONE);
                holder.label4Text.setVisibility(TextView.GONE);

                // Every field follows the same pattern. It shows the text only when the text is
                // non-empty and not forced hidden, and otherwise sets the view to GONE so a
                // recycled row cannot keep showing old text. isEmpty() is called without a null
                // check, so these group getters must return non-null strings.
                if (!page.getTitle().isEmpty() && !hideGroupName) {
                    holder.channelName.setText(page.getTitle());
                    holder.channelName.setVisibility(TextView.VISIBLE);
                } else {
                    holder.channelName.setVisibility(TextView.GONE);
                }

                if (!page.getDescription().isEmpty() && !hideGroupDescription) {
                    holder.description.setText(page.getDescription());
                    holder.description.setVisibility(TextView.VISIBLE);
                } else {
                    holder.description.setVisibility(TextView.GONE);
                }

                if (!page.getLabel1Title().isEmpty() && !hideGroupLabel1) {
                    holder.label1Title.setText(page.getLabel1Title());
                    holder.label1Title.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label1Title.setVisibility(TextView.GONE);
                }

                if (!page.getLabel1Text().isEmpty() && !hideGroupText1) {
                    holder.label1Text.setText(page.getLabel1Text());
                    holder.label1Text.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label1Text.setVisibility(TextView.GONE);
                }

                if (!page.getLabel2Title().isEmpty() && !hideGroupLabel2) {
                    holder.label2Title.setText(page.getLabel2Title());
                    holder.label2Title.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label2Title.setVisibility(TextView.GONE);
                }

                if (!page.getLabel2Text().isEmpty() && !hideGroupText2) {
                    holder.label2Text.setText(page.getLabel2Text());
                    holder.label2Text.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label2Text.setVisibility(TextView.GONE);
                }

                if (!page.getLabel3Title().isEmpty() && !hideGroupLabel3) {
                    holder.label3Title.setText(page.getLabel3Title());
                    holder.label3Title.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label3Title.setVisibility(TextView.GONE);
                }

                if (!page.getLabel3Text().isEmpty() && !hideGroupText3) {
                    holder.label3Text.setText(page.getLabel3Text());
                    holder.label3Text.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label3Text.setVisibility(TextView.GONE);
                }

                // Traffic light
                holder.statusIndicator.setVisibility(View.INVISIBLE);

                // Icon
                String urlString = ApiClient.getInstance(context)
                        .buildMediaUrl(dim, dim, page.getImageName());

                // This stays null when the group has no Media, and in that case null is what gets
                // passed to ImageLoader.load.
                String assetFileName = null;
                if (page.getMedia() != null) {
                    assetFileName = Media.buildFileName(page.getMedia(), size, size);
                }

                // An empty category hides the icon, and a non-empty one sets it back to VISIBLE,
                // so a recycled row that hid its icon shows it again.
                if (page.getImageName() == null || page.getImageName().length() == 0) {
                    holder.iconView.setVisibility(View.GONE);

                } else {
                    holder.iconView.setVisibility(View.VISIBLE);
                    // Both callbacks are empty, so a failed load leaves the icon visible with
                    // whatever the loader put there.
                    ImageLoader.load(context, assetFileName, urlString, holder.iconView,
                            new ImageLoader.LoadCallback() {
                                @Override
                                public void onLoaded() {
                                }

                                @Override
                                public void onFailed() {
                                }
                            });

                }

                // Alert Channel
            } else if (items.get(position) instanceof Channel) {
                Channel item = (Channel) items.get(position);

                // Channel fields use the same show-or-GONE pattern as group fields, each with its
                // own force-hide flag.
                if (!item.getName().isEmpty() && !hideChannelName) {
                    holder.channelName.setText(item.getName());
                    holder.channelName.setVisibility(TextView.VISIBLE);
                } else {
                    holder.channelName.setVisibility(TextView.GONE);
                }


                if (!item.getChannelDescription().isEmpty() && !hideDescription) {
                    holder.description.setText(item.getChannelDescription());
                    holder.description.setVisibility(TextView.VISIBLE);
                } else {
                    holder.description.setVisibility(TextView.GONE);
                }

                if (!item.getLabel1Title().isEmpty() && !hideLabel1) {
                    holder.label1Title.setText(item.getLabel1Title());
                    holder.label1Title.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label1Title.setVisibility(TextView.GONE);
                }

                if (!item.getLabel1Text().isEmpty() && !hideText1) {
                    holder.label1Text.setText(item.getLabel1Text());
                    holder.label1Text.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label1Text.setVisibility(TextView.GONE);
                }

                if (!item.getLabel2Title().isEmpty() && !hideLabel2) {
                    holder.label2Title.setText(item.getLabel2Title());
                    holder.label2Title.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label2Title.setVisibility(TextView.GONE);
                }

                if (!item.getLabel2Text().isEmpty() && !hideText2) {
                    holder.label2Text.setText(item.getLabel2Text());
                    holder.label2Text.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label2Text.setVisibility(TextView.GONE);
                }

                if (!item.getLabel3Title().isEmpty() && !hideLabel3) {
                    holder.label3Title.setText(item.getLabel3Title());
                    holder.label3Title.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label3Title.setVisibility(TextView.GONE);
                }

                if (!item.getLabel3Text().isEmpty() && !hideText3) {
                    holder.label3Text.setText(item.getLabel3Text());
                    holder.label3Text.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label3Text.setVisibility(TextView.GONE);
                }

                // The label 4 pair are the only Channel fields checked for null, since either key
                // may be missing from the server's channel.
                if (item.getLabel4Title() != null && !item.getLabel4Title().isEmpty() && !hideLabel4) {
                    holder.label4Title.setText(item.getLabel4Title());
                    holder.label4Title.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label4Title.setVisibility(TextView.GONE);
                }

                if (item.getLabel4Text() != null && !item.getLabel4Text().isEmpty() && !hideText4) {
                    holder.label4Text.setText(item.getLabel4Text());
                    holder.label4Text.setVisibility(TextView.VISIBLE);
                } else {
                    holder.label4Text.setVisibility(TextView.GONE);
                }

                // Traffic light
                Integer color = this.findLabelColor(item.getStatusId());

                if (color != null) {
                    holder.statusIndicator.setBackgroundColor(color);
                    holder.statusIndicator.setVisibility(View.VISIBLE);
                } else {
                    holder.statusIndicator.setVisibility(View.INVISIBLE);
                }

                // Icon
                String urlString = ApiClient.getInstance(context)
                        .buildMediaUrl(dim, dim, item.getImageName());


                String assetFileName = null;
                // The asset file name is built only when Media is present, just as it is for
                // groups.
                if (item.getMedia() != null) {
                    assetFileName = Media.buildFileName(item.getMedia(), size, size);
                }

                // As with Pages, an empty image name hides the icon and any other shows it.
                if (item.getImageName() == null || item.getImageName().length() == 0) {
                    holder.iconView.setVisibility(View.GONE);

                } else {
                    holder.iconView.setVisibility(View.VISIBLE);
                    ImageLoader.load(context, assetFileName, urlString, holder.iconView,
                            new ImageLoader.LoadCallback() {
                                @Override
                                public void onLoaded() {
                                }

                                @Override
                                public void onFailed() {
                                }
                            });

                }
            }


        } else {

            // Any item that is neither a ChannelGroup nor a Channel is treated as a Caption
            // header.
            GroupHeaderViewHolder groupHeaderHolder;

            // A header view is inflated when there is no recycled view or when the recycled one is
            // an item row, so the two holder types never get mixed.
            if (convertView == null || convertView.getTag() instanceof ItemViewHolder) {
                groupHeaderHolder = new GroupHeaderViewHolder();
                convertView = inflater.inflate(R.layout.listitem_group_channel_header, null);
                groupHeaderHolder.headerText = convertView.findViewById(R.id.textViewHeader);
                convertView.setTag(groupHeaderHolder);

            } else {
                groupHeaderHolder = (GroupHeaderViewHolder) convertView.getTag();
            }

            // Header
            Caption itemTitle = (Caption) items.get(position);
            SettingsStore settings = AppPreferences.getServerSettings(context);
            // A caption whose text is "Groups" (any case) takes its label from the server setting
            // appstyle.group_label.text, and every other caption uses appstyle.channel_label.text.
            // Both fall back to the caption's own text, so a "groups" caption with no setting
            // shows "groups".
            if (itemTitle.getText().equalsIgnoreCase("Groups"))
                groupHeaderHolder.headerText
                        .setText(settings.getString("appstyle.group_label.text", itemTitle.getText()));
            else
                groupHeaderHolder.headerText
                        .setText(settings.getString("appstyle.channel_label.text", itemTitle.getText()));

            // A max height of 0 collapses the header text when the list lacks either groups or
            // channels. Since headersVisible is fixed for the adapter's lifetime, a recycled
            // header never needs its height restored.
            if (!headersVisible) {
                groupHeaderHolder.headerText.setMaxHeight(0);
            }

        }

        return convertView;
    }

    /**
     * Captions are disabled so they cannot be clicked or selected. Groups and channels stay
     * enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        if (this.getItem(position) instanceof Caption)
            return false;
        else
            return true;
    }

    /**
     * Returns the color from the first ChannelStatusType whose id matches. It returns null if there
     * is no match, if the match has background colour 0, or if id is null. The search stops at the
     * first match even when that match has no color.
     */
    private Integer findLabelColor(Integer id) {
        if (id != null) {
            for (ChannelStatusType channel : channelColors) {
                if (channel.getId() == id) {
                    if (channel.getBackgroundColor() != 0)
                        return EmailValidator.toColor(channel.getBackgroundColor());
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Shared by group and channel rows. Both branches of getView set the visibility of every view
     * here on each bind, so nothing shown for one row type stays visible on a recycled row of the
     * other.
     */
    private static class ItemViewHolder {
        TypefaceTextView channelName;
        TypefaceTextView description;
        TypefaceTextView label1Title;
        TypefaceTextView label1Text;
        TypefaceTextView label2Title;
        TypefaceTextView label2Text;
        TypefaceTextView label3Title;
        TypefaceTextView label3Text;
        TypefaceTextView label4Title;
        TypefaceTextView label4Text;
        ImageView iconView;
        LinearLayout statusIndicator;
    }

    /**
     * Holds the single header text view. Its tag type is what getView checks to tell header views
     * from item rows.
     */
    private static class GroupHeaderViewHolder {
        TextView headerText;
    }

}
