/*
 * Binds a list of menu sections to drawer rows and adds an inline block of child rows under each
 * section that has children. The block expands or collapses with an animated height change and a
 * rotating arrow. Two position lists are shared across binding, clicks and state saving.
 * visibleIds records expanded sections: getView reads it to restore each row, the click listener
 * updates it, and saveVisibleIds/restoreVisibleIds carry it through a Bundle. disabledIds, filled
 * by disableByType and emptied by enableByType, feeds isEnabled and decides whether a leaf click
 * reaches OnMenuItemClickListener.
 */
package com.aldezo.main.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldezo.main.alert.Media;
import com.aldezo.main.alert.ChildEntry;
import com.aldezo.main.alert.MenuSection;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.ImageLoader;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenuAdapter extends BaseAdapter {
    private OnMenuItemClickListener listener;
    private Context context;

    /**
     * The caller's list is stored by reference, so getCount and getView always reflect its current
     * contents.
     */
    private List<MenuSection> menuItems;
    /**
     * Holds adapter positions of expanded sections as Integer values, so removal must pass an
     * Integer object rather than an int index.
     */
    private List<Integer> visibleIds;
    /**
     * Positions reported as disabled by isEnabled; disableByType keeps entries unique, so one
     * remove call clears a position.
     */
    private List<Integer> disabledIds;

    /**
     * Drawable resource used as the background of each section row and as both background and
     * foreground of every child row.
     */
    private int backgroundRes;

    public SlidingMenuAdapter(Context context, List<MenuSection> items, int backgroundRes, OnMenuItemClickListener listener) {
        this.context = context;
        this.visibleIds = new ArrayList<Integer>();
        this.menuItems = items;
        this.backgroundRes = backgroundRes;
        this.listener = listener;
        this.disabledIds = new ArrayList<Integer>();
    }

    @Override
    public int getCount() {
        return this.menuItems.size();
    }

    @Override
    public MenuSection getItem(int position) {
        return this.menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list's order or length
        // changes.
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup view = (ViewGroup) convertView;
        final ViewHolder holder;

        final MenuSection menuItem = this.menuItems.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            // The row is inflated without a parent; the ListView attaches it after getView
            // returns.
            view = (ViewGroup) inflater.inflate(R.layout.sliding_drawer_menu_item, null, false);

            holder = new ViewHolder();
            holder.childContainer = (ViewGroup) view.findViewById(R.id.linearLayoutREMenuItemContent);
            holder.icon = (ImageView) view.findViewById(R.id.imageViewREMenuItemIcon);
            holder.expandIcon = (ImageView) view.findViewById(R.id.imageViewREMenuItemExpand);
            holder.title = (TextView) view.findViewById(R.id.textViewREMenuItem);
            holder.root = (ViewGroup) view.findViewById(R.id.menuItemRoot);
            holder.badge = (TextView) view.findViewById(R.id.textViewNotificationCount);

            // The background never varies between positions, so it is set only when the row is
            // first created, not on reuse.
            holder.root.setBackgroundResource(this.backgroundRes);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.title.setText(this.menuItems.get(position).getTitle().toUpperCase());
        holder.icon.setImageDrawable(this.menuItems.get(position).getIcon());
        holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.re_color_sliding_menu_icon_tint), PorterDuff.Mode.SRC_ATOP);
        // The badge is hidden again on every bind so a recycled row never shows a count left over
        // from another position.
        holder.badge.setVisibility(View.INVISIBLE);

        if (isEnabled(position)) {
            holder.root.setEnabled(true);
        } else {
            holder.root.setEnabled(false);
        }

        // A fresh listener is built on every bind so it captures this bind's position; a recycled
        // row then reports its current position, not the one it was created for.
        holder.root.setOnClickListener(new ItemClickListener(holder, position, menuItem.hasItems()));

        // Child rows are rebuilt from scratch on each bind; without clearing first, a recycled row
        // would pile up its previous section's children.
        holder.childContainer.removeAllViews();

        if (this.menuItems.get(position).hasItems()) {
            holder.expandIcon.setColorFilter(ContextCompat.getColor(context, R.color.re_color_sliding_menu_icon_tint), PorterDuff.Mode.SRC_ATOP);
            holder.expandIcon.setVisibility(View.VISIBLE);

            holder.childContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.re_color_sliding_menu_child_background));

            for (int i = 0; i < this.menuItems.get(position).getItemCount(); i++) {


                final ChildEntry childEntry = menuItem.getItem(i);
                FrameLayout childLayout = (FrameLayout) inflater.inflate(R.layout.sliding_drawer_menu_tem_child, null, false);
                final int index = i;


                ImageView imageView = (ImageView) childLayout.findViewById(R.id.imageViewREMenuItem);

                // Width and height come from the same dimension, so the media URL always asks for
                // a square image; for example, a 48 px dimension yields "48" and "48".
                String width = Integer.toString(context.getResources().getDimensionPixelSize(R.dimen.re_menu_icon_size));
                String height = width;

                int dimens = context.getResources().getDimensionPixelSize(R.dimen.re_menu_icon_size);

                String url = ApiClient.getInstance(context).buildMediaUrl(
                        width,
                        height,
                        menuItem.getItem(i).getImageName());
                // cacheName stays null when the entry has no Media, and that null is passed
                // straight to ImageLoader.
                String cacheName = null;

                if (menuItem.getItem(i).getMedia() != null) {
                    cacheName = Media.buildFileName(menuItem.getItem(i).getMedia(), dimens, dimens);
                }

                // Both callbacks are empty, so nothing in the row changes when a load succeeds or
                // fails.
                ImageLoader.load(context, cacheName,
                        url, imageView, new ImageLoader.LoadCallback() {
                            @Override
                            public void onLoaded() {
                            }

                            @Override
                            public void onFailed() {
                            }
                        });

                TextView textView = (TextView) childLayout.findViewById(R.id.textViewREMenuItem);
                textView.setText(childEntry.getTitle().toUpperCase());


                childLayout.setForeground(ContextCompat.getDrawable(context, backgroundRes));
                childLayout.setBackgroundResource(this.backgroundRes);

                // index is a final copy of the loop counter so the anonymous listener can capture
                // it; a click reports the section position together with the child's index within
                // that section.
                childLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onChildClick(position, index);
                    }

                });

                holder.childContainer.addView(childLayout);
            }
        } else {
            holder.expandIcon.setVisibility(View.INVISIBLE);
        }

        // Visibility comes from visibleIds rather than the recycled view, so expanded state
        // follows the position through recycling and through save/restore.
        holder.childContainer.setVisibility(visibleIds.contains(position) ? View.VISIBLE : View.GONE);

        holder.childContainer.setTag(position);

        if (holder.childContainer.getVisibility() == View.VISIBLE) {
            // A zero-duration animator snaps the arrow straight to -180 without a visible turn; it
            // is posted so it runs on the UI thread after this bind returns. For an expanded
            // section the arrow points up and the title and icon take the expanded tint.
            holder.expandIcon.post(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(holder.expandIcon, "rotation", 0, -180);
                    objectAnimator.setDuration(0);
                    objectAnimator.start();
                }
            });

            holder.title.setTextColor(ContextCompat.getColor(context, R.color.re_color_sliding_menu_item_expanded_tint));
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.re_color_sliding_menu_item_expanded_tint), PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.expandIcon.post(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(holder.expandIcon, "rotation", -180, 0);
                    objectAnimator.setDuration(0);
                    objectAnimator.start();
                }
            });

            holder.title.setTextColor(ContextCompat.getColor(context, R.color.re_color_sliding_menu_icon_tint));
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.re_color_sliding_menu_icon_tint), PorterDuff.Mode.SRC_ATOP);
        }

        // The height animators leave a fixed pixel height in the layout params (collapse ends at
        // 0). Resetting to WRAP_CONTENT stops a recycled row keeping a stale or zero height.
        ViewGroup.LayoutParams params = holder.childContainer.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.childContainer.setLayoutParams(params);

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled rows are still bound and drawn, but their root is disabled and leaf clicks are
        // filtered in ItemClickListener.
        return !disabledIds.contains(position);
    }

    /**
     * Restored positions are appended to whatever visibleIds already holds rather than replacing
     * it. A null Bundle or a missing key leaves the list unchanged.
     */
    public void restoreVisibleIds(Bundle savedInstanceState) {
        if(savedInstanceState!=null) {
            if (savedInstanceState.getIntArray("saved_visible_ids") != null) {
                for (int i : savedInstanceState.getIntArray("saved_visible_ids")) {
                    this.visibleIds.add(i);
                }
            }
        }
    }

    /**
     * Copies the Integer list into an int array because Bundle stores primitive arrays; the key
     * must match the one read in restoreVisibleIds.
     */
    public void saveVisibleIds(Bundle outState) {
        int[] ids = new int[this.visibleIds.size()];

        for (int i = 0; i < this.visibleIds.size(); i++) {
            ids[i] = this.visibleIds.get(i);
        }

        outState.putIntArray("saved_visible_ids", ids);
    }

    /**
     * onGroupClick fires only for enabled sections with no children; onChildClick receives the
     * section position and the child's index inside it.
     */
    public interface OnMenuItemClickListener {
        void onGroupClick(int position);
        void onChildClick(int groupPosition, int position);
    }

    /**
     * Toggles a section's child block, or forwards the click for a section with no children; it
     * keeps the row views from the bind that created it.
     */
    private class ItemClickListener implements View.OnClickListener {
        private ViewHolder holder;
        private View content;
        private ImageView arrow;
        private boolean hasChildren;
        private int position;

        private ItemClickListener(ViewHolder holder, int position, boolean hasChildren) {
            this.content = holder.childContainer;
            this.arrow = holder.expandIcon;
            this.hasChildren = hasChildren;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Leaf sections never expand; a disabled leaf swallows the click without notifying the
            // listener.
            if (!this.hasChildren) {
                if(SlidingMenuAdapter.this.isEnabled(position)) {
                    listener.onGroupClick(position);
                }

                return;
            }

            // The current state is read from the container's visibility, not from visibleIds; the
            // two agree because getView sets one from the other.
            Boolean isExpanded = this.content.getVisibility() == View.VISIBLE;

            if (isExpanded) {
                // The cast selects List.remove(Object), which removes the value. With visibleIds =
                // [5] and position 5, remove(int) would try index 5 and throw.
                SlidingMenuAdapter.this.visibleIds.remove((Integer) position);


                this.holder.title.setTextColor(ContextCompat.getColor(context, R.color.re_color_sliding_menu_icon_tint));
                this.holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.re_color_sliding_menu_icon_tint), PorterDuff.Mode.SRC_ATOP);

                // The arrow turns from -180 back to 0 over 350 ms. The height collapse is started
                // from onAnimationStart, so both animations begin together.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(arrow, "rotation", -180, 0);
                objectAnimator.setInterpolator(new AnticipateInterpolator());
                objectAnimator.setDuration(350);
                // setFrameDelay is static, so this sets the frame delay for every animator in the
                // process, not only this one.
                ObjectAnimator.setFrameDelay(0);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        MenuAnimator.collapse(content);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {}

                    @Override
                    public void onAnimationCancel(android.animation.Animator animation) {}

                    @Override
                    public void onAnimationRepeat(android.animation.Animator animation) {}
                });

                objectAnimator.start();
            } else {
                // The position is recorded before the animation starts, so saving state
                // mid-animation already counts the section as expanded.
                SlidingMenuAdapter.this.visibleIds.add(position);


                this.holder.title.setTextColor(ContextCompat.getColor(context, R.color.re_color_sliding_menu_item_expanded_tint));
                this.holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.re_color_sliding_menu_item_expanded_tint), PorterDuff.Mode.SRC_ATOP);

                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(arrow, "rotation", 0, -180);
                objectAnimator.setInterpolator(new AccelerateInterpolator());
                objectAnimator.setDuration(350);
                ObjectAnimator.setFrameDelay(0);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        MenuAnimator.expand(content);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {}

                    @Override
                    public void onAnimationCancel(android.animation.Animator animation) {}

                    @Override
                    public void onAnimationRepeat(android.animation.Animator animation) {}
                });

                objectAnimator.start();
            }
        }
    }


    private static class MenuAnimator {
        public static  void expand(final View v) {
            // The view must be VISIBLE before measuring. Measuring with UNSPECIFIED specs gives
            // the block's full natural height, which becomes the animation's end value.
            v.setVisibility(View.VISIBLE);

            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            v.measure(widthSpec, heightSpec);

            ValueAnimator valueAnimator = createHeightAnimator(v, 0, v.getMeasuredHeight());

            valueAnimator.setDuration(350);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {}

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            valueAnimator.start();
        }

        public static void collapse(final View v) {
            // Animates from the current laid-out height down to 0. It then sets GONE so the block
            // takes no space and the next click reads it as collapsed.
            ValueAnimator valueAnimator = createHeightAnimator(v, v.getHeight(), 0);

            valueAnimator.setFrameDelay(0);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v.setVisibility(View.GONE);
                }
            });

            valueAnimator.setDuration(350);
            valueAnimator.start();
        }

        /**
         * Each frame writes the animated integer into the layout params' height, and
         * setLayoutParams triggers a relayout. Collapsing from 240 to 0, for example, shrinks the
         * height step by step until it reaches 0.
         */
        public static ValueAnimator createHeightAnimator(final View v, int start, int end) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
            valueAnimator.setFrameDelay(0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int value = (Integer) animator.getAnimatedValue();

                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    params.height = value;

                    v.setLayoutParams(params);
                }
            });

            return valueAnimator;
        }
    }

    /**
     * Returns the same element as getItem for the same position.
     */
    public MenuSection getMenuItem(int position) {
        return this.menuItems.get(position);
    }

    /**
     * Caches the row's child views in the row tag so reuse skips repeated findViewById lookups.
     */
    private static class ViewHolder {
        ViewGroup root;

        TextView title;
        ImageView icon;
        TextView badge;
        ImageView expandIcon;

        ViewGroup childContainer;
    }

    /**
     * Adds every position whose section matches, once. Positions outside the current list are
     * never touched.
     */
    public void disableByType(MenuSection.Section section) {
        for (int i=0;i < this.menuItems.size();i++) {
            if (this.menuItems.get(i).getSection() == section && !this.disabledIds.contains(i)) {
                this.disabledIds.add(i);
            }
        }
    }

    /**
     * Clears every position whose section matches; the Integer cast removes by value. The change
     * shows on the next bind or click, since nothing here refreshes rows already on screen.
     */
    public void enableByType(MenuSection.Section section) {
        for (int i=0;i < this.menuItems.size();i++) {
            if (this.menuItems.get(i).getSection() == section) {
                if (this.disabledIds.contains(i))
                    this.disabledIds.remove((Integer)i);
            }
        }
    }
}
