/*
 * Lists partners in a list view and narrows them by a case-insensitive substring match on team
 * name. allItems keeps the full list, and filteredItems is rebuilt from it each time setFilter
 * runs. Every adapter query (count, item, id, view) reads filteredItems, so positions always refer
 * to the filtered list. Each row shows the partner's name, member count and partner-since text,
 * and loads a logo sized by the partner icon dimension.
 */
package com.aldezo.main.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldezo.main.alert.Media;
import com.aldezo.main.alert.Partner;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.ImageLoader;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;
import java.util.List;

public class PartnerAdapter extends BaseAdapter {

    private List<Partner> allItems;
    /**
     * Rebuilt as a new list by applyFilter. It is never edited in place.
     */
    private List<Partner> filteredItems;
    private String filterText;
    private LayoutInflater inflater;
    private Context context;

    public PartnerAdapter(Context context, List<Partner> items) {
        allItems = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Filtering with an empty string fills filteredItems before any query, so getCount works
        // immediately after construction.
        setFilter("");
    }

    /**
     * Keeps partners whose lower-cased team name contains the lower-cased filter. For example, the
     * filter "Med" matches "Medical Team". An empty filter copies every partner in the original
     * order.
     */
    private void applyFilter() {
        filteredItems = new ArrayList<Partner>();
        if (filterText.length() > 0) {
            for (Partner item : allItems) {
                if (item.getTeamName().toLowerCase().contains(filterText.toLowerCase())) {
                    filteredItems.add(item);
                }
            }
        } else {
            filteredItems.addAll(allItems);
        }
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the partner's team id, not its position, so it stays tied to the partner while
        // the filter changes.
        return filteredItems.get(position).getTeamId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PartnerViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.listitem_partner_activation, parent, false);
            holder = new PartnerViewHolder();

            holder.memberCountText = convertView.findViewById(R.id.textViewActiveMembers);
            holder.nameText = convertView.findViewById(R.id.textViewPartnerName);
            holder.sinceText = convertView.findViewById(R.id.textViewPartnersSince);
            holder.logoImage = convertView.findViewById(R.id.imageViewLogo);
            convertView.setTag(holder);

        } else {
            holder = (PartnerViewHolder) convertView.getTag();
        }

        // The count is converted to a String because TextView.setText(int) would treat an int as a
        // string resource id.
        holder.memberCountText.setText(String.valueOf(filteredItems.get(position).getMemberCount()));
        holder.sinceText.setText(filteredItems.get(position).getPartnerSince());
        holder.nameText.setText(filteredItems.get(position).getTeamName());

        // The icon size in pixels is used twice: as a string for the URL dimensions and as an int
        // for the asset file name.
        String dim = Integer
                .toString(context.getResources().getDimensionPixelSize(R.dimen.re_listitem_partner_icon_size));
        int size = context.getResources().getDimensionPixelSize(R.dimen.re_listitem_partner_icon_size);
        String urlString = ApiClient.getInstance(context).buildMediaUrl(dim, dim, filteredItems.get(position).getLogoId());
        String assetFileName = Media.buildFileName(filteredItems.get(position).getLogo(), size, size);

        // The callbacks only write verbose log lines, and the row looks the same whether or not
        // the load fails.
        ImageLoader.load(context, assetFileName, urlString, holder.logoImage, new ImageLoader.LoadCallback() {
            @Override
            public void onLoaded() {
                Log.v("Partner Activation", "image fetch successful");

            }

            @Override
            public void onFailed() {
                Log.v("Partner Activation", "error loading image");
            }
        });

        return convertView;
    }

    private static class PartnerViewHolder {
        TextView nameText;
        TextView sinceText;
        TextView memberCountText;
        ImageView logoImage;
    }

    @Override
    public Partner getItem(int position) {
        return filteredItems.get(position);
    }

    /**
     * Observers are not notified here, so the list view updates only when the caller calls
     * notifyDataSetChanged.
     */
    public void setFilter(String filterText) {
        this.filterText = filterText;
        applyFilter();
    }

}
