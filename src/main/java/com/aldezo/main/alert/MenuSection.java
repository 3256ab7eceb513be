/*
 * Describes one navigation-menu section: a title, an icon and an ordered list of child entries.
 * Building a MenuSection with a Context first makes sure the static icon set exists, then
 * setSection takes the matching drawable from that set and a fixed English title for the chosen
 * section. Child entries are added and read by index through a list created on first use, so a new
 * section reports no items instead of failing. Icon and title have private setters, so setSection
 * is the only public way to change them.
 */
package com.aldezo.main.alert;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.aldezo.ucemergency.R;

import java.util.ArrayList;
import java.util.List;

public final class MenuSection {
    private List<ChildEntry> items;
    private Drawable icon;
    private String title;
    private Section section;
    /**
     * Static and built by the first MenuSection only, so every menu shares the drawables loaded from
     * that first context.
     */
    private static IconSet sharedIcons;

    /**
     * The placeholder title lasts until setSection chooses a section; the icon stays null until
     * then.
     */
    public MenuSection(Context context){
        //set the default values
        setTitle("No Parent Title");
        // The icon set is built only when none exists yet, so contexts passed to later menus are
        // not used for icons.
        if (sharedIcons == null) {
            sharedIcons = new IconSet(context);
        }
    }

    private void setIcon(Drawable drawable){ this.icon = drawable; }

    /**
     * Lazy creation lets hasItems, getItemCount and getItem work on a section that has had nothing
     * added.
     */
    private List<ChildEntry> getItems(){
        if(items == null){ items = new ArrayList<>(); }
        return items;
    }

    public Drawable getIcon(){
        return this.icon;
    }

    public Section getSection(){
        return this.section;
    }

    public String getTitle(){
        return this.title;
    }

    public  boolean hasItems(){ return getItems().size() != 0; }

    public int getItemCount(){ return getItems().size(); }

    /**
     * An index outside 0 to getItemCount() minus 1 throws IndexOutOfBoundsException from the list.
     */
    public ChildEntry getItem(int index){ return getItems().get(index); }

    public void addItem(ChildEntry childEntry){ getItems().add(childEntry); }

    private void setTitle(String title){ this.title = title; }

    /**
     * A null section throws NullPointerException at the switch, after the field has already been
     * set to null.
     */
    public void setSection(Section section){
        this.section = section;
        // Each case sets icon and title together; HISTORY has no case, so choosing it records the
        // section but keeps the previous icon and title, which on a new menu are a null icon and
        // the placeholder title.
        switch (section){
            case HOME:
                setIcon(sharedIcons.getHomeIcon());
                setTitle("Home");
                break;
            case PROFILE:
                setIcon(sharedIcons.getProfileIcon());
                setTitle("Profile");
                break;
            case SETTINGS:
                setIcon(sharedIcons.getSettingsIcon());
                setTitle("Settings");
                break;
            case ABOUT:
                setIcon(sharedIcons.getAboutIcon());
                setTitle("About");
                break;
            case HELP:
                setIcon(sharedIcons.getHelpIcon());
                setTitle("Help");
                break;
            case LOGOUT:
                setIcon(sharedIcons.getLogoutIcon());
                setTitle("Logout");
                break;
            case MODULES:
                setIcon(sharedIcons.getModulesIcon());
                setTitle("Modules");
                break;
        }
    }

    /**
     * As a non-static inner class, each IconSet holds a reference to the MenuSection that built
     * it, and that menu stays reachable through the static field.
     */
    class IconSet{
        private Drawable homeIcon;
        private Drawable profileIcon;
        private Drawable settingsIcon;
        private Drawable aboutIcon;
        private Drawable helpIcon;
        private Drawable logoutIcon;
        private Drawable modulesIcon;

        /**
         * Loads all seven drawables at once through ContextCompat, so setSection only hands out
         * drawables that already exist and never reads resources itself.
         */
        public IconSet(Context context){
            homeIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_home_24dp);
            profileIcon = ContextCompat.getDrawable(context,R.drawable.ic_action_profile_24dp);
            settingsIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_settings_24dp);
            aboutIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_about_24dp);
            helpIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_help_24dp);
            logoutIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_logout_24dp);
            modulesIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_modules_24dp);
        }

        public Drawable getAboutIcon(){
            return aboutIcon;
        }

        public Drawable getHelpIcon(){
            return helpIcon;
        }

        public Drawable getHomeIcon(){
            return homeIcon;
        }

        public Drawable getLogoutIcon(){
            return logoutIcon;
        }

        public Drawable getProfileIcon(){
            return profileIcon;
        }

        public Drawable getSettingsIcon(){
            return settingsIcon;
        }

        public Drawable getModulesIcon() {return modulesIcon;}
    }

    /**
     * setSection matches these by name, not by declared order, and has a case for every constant
     * except HISTORY.
     */
    public enum Section{
        MODULES,
        HOME,
        HISTORY,
        PROFILE,
        SETTINGS,
        ABOUT,
        HELP,
        LOGOUT
    }
}
