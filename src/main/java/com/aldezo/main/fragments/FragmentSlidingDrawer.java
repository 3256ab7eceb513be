/*
 * Builds the navigation drawer menu: sections are assembled from fixed entries plus help and about
 * pages read from the content database, handed to SlidingMenuAdapter, and shown in a ListView with
 * a version footer. Group and child taps come back through the adapter's listener and are
 * forwarded to the host activity, which must implement MenuCallbacks. A separate alert-all view is
 * shown or hidden by a preference check on creation and on each resume, and it opens
 * ActivityAlertAll when tapped.
 */
package com.aldezo.main.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;

import com.aldezo.main.activities.ActivityAlertAll;
import com.aldezo.main.adapters.SlidingMenuAdapter;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.alert.AboutPage;
import com.aldezo.main.alert.ChildEntry;
import com.aldezo.main.alert.MenuSection;
import com.aldezo.main.alert.HelpPage;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;

public class FragmentSlidingDrawer extends Fragment implements SlidingMenuAdapter.OnMenuItemClickListener {
	/**
	 * Set in onAttach, which runs before onCreateView builds the list, so it is in place when menu
	 * taps arrive.
	 */
	MenuCallbacks callbacks;
	private ListView listView;
	private SlidingMenuAdapter adapter;
	View alertAllView;
	
	
	/**
	 * Implemented by the host activity: onSectionSelected receives taps on a section header, and
	 * onItemSelected receives taps on a page inside a section.
	 */
	public interface MenuCallbacks{
		public void onSectionSelected(MenuSection section);
		public void onItemSelected(MenuSection section, ChildEntry item);
	}

	private ArrayList<MenuSection> buildMenuItems() {
		ArrayList<MenuSection>items = new ArrayList<MenuSection>();
		ArrayList<HelpPage>helpPages = ContentDatabaseHelper.getInstance(getActivity()).getHelpPages();
		ArrayList<AboutPage>aboutPages = ContentDatabaseHelper.getInstance(getActivity()).getAboutPages();
		// positions 1-3 have no menu section
		for(int ii=0; ii<9; ii++){
			MenuSection sm = new MenuSection(getActivity());
			switch(ii){
			case 0:
				sm.setSection(MenuSection.Section.HOME);
				items.add(sm);
				
				break;
			
			case 7:
				if(helpPages.size()>0){
					sm.setSection(MenuSection.Section.HELP);
					for(HelpPage ta : helpPages){
						ChildEntry se= new ChildEntry();
						se.setTitle(ta.getName());
						se.setImageName(ta.getImageName());
						se.setPageId(ta.getPageId());
						// Each child also carries the media record looked up by its page's media
						// id, so every page costs one more database call.
						se.setMedia(ContentDatabaseHelper.getInstance(getActivity()).getImageMedia(ta.getMediaId()));
						sm.addItem(se);
					}
					items.add(sm);
				}
				break;
				
			case 6:
				if(aboutPages.size()>0){
					sm.setSection(MenuSection.Section.ABOUT);
					for(AboutPage ta : aboutPages){
						ChildEntry se= new ChildEntry();
						se.setTitle(ta.getName());
						se.setImageName(ta.getImageName());
						se.setPageId(ta.getPageId());
						se.setMedia(ContentDatabaseHelper.getInstance(getActivity()).getImageMedia(ta.getMediaId()));
						sm.addItem(se);
					}
					items.add(sm);
				}
				break;
			case 5:
				sm.setSection(MenuSection.Section.SETTINGS);
				items.add(sm);
				break;
			case 4:
				sm.setSection(MenuSection.Section.PROFILE);
				items.add(sm);
				break;
			case 8:
				sm.setSection(MenuSection.Section.LOGOUT);
				items.add(sm);
				break;
			
			}
		}
		
		return items;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateAlertAllVisibility();
	}

	@Override
	public void onChildClick(int groupPosition, int childPosition) {
		MenuSection sm = adapter.getMenuItem(groupPosition);
		ChildEntry se = sm.getItem(childPosition);
		callbacks.onItemSelected(sm, se);
	}

	public void enableSection(MenuSection.Section section) {
		adapter.enableByType(section);
	}

	@Override
	public void onGroupClick(int position) {
		MenuSection sm = adapter.getMenuItem(position);
		callbacks.onSectionSelected(sm);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate){
		super.onSaveInstanceState(outstate);
		// Saves the adapter's visible ids so onCreateView can restore them when the fragment is
		// recreated.
		adapter.saveVisibleIds(outstate);
	}

	public void setupMenu() {
		adapter = new SlidingMenuAdapter(getActivity(), buildMenuItems(), R.drawable.re_selector_main_dark, this);
		listView.setFooterDividersEnabled(false);
		
		// Checking the footer count keeps repeated setupMenu calls from stacking version footers,
		// while a fresh adapter is still built each time.
		if (listView.getFooterViewsCount() == 0) {
			
			String versionName=null;
			int versionCode =0;
			
			// If the package lookup fails, versionName stays null and versionCode stays 0, and the
			// footer is still added.
			try {
				PackageInfo pinfo;
				pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				versionName = pinfo.versionName;
				versionCode = pinfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// footer showing the app version
			TextView footer = new TextView(getActivity());
			footer.setTextSize(10);
			footer.setTextColor(ContextCompat.getColor(getActivity(), R.color.re_color_sliding_menu_item_text));
			// Name and code are joined by a dot, so versionName 2.3 with versionCode 41 shows
			// 2.3.41.
			footer.setText(versionName+"."+versionCode);
			footer.setPadding(16, 16, 8, 8);
			// Passing false makes the footer unselectable, so taps on it do nothing.
			listView.addFooterView(footer,null, false);
		}
		
		
		// The footer is added before setAdapter, which ListView requires on older platform
		// versions.
		listView.setAdapter(adapter);
	}

	public void updateAlertAllVisibility() {
		// Runs on every resume, so the view is shown again if alert-all became allowed while the
		// fragment was paused; alertAllView must already have been found in onCreateView.
		if(AppPreferences.canUseAlertAll(getActivity())){
			alertAllView.setVisibility(View.VISIBLE);
			alertAllView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ActivityAlertAll.class);
					startActivity(intent);
				}
			});
		}else{
			alertAllView.setVisibility(View.GONE);
		}
	}

	public void refreshMenu() {
		// Only redraws from the adapter's current sections; it does not rebuild them from the
		// database the way setupMenu does.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	public void disableSection(MenuSection.Section section) {
		adapter.disableByType(section);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sliding_drawer, container, false);
		listView = v.findViewById(R.id.listViewMenu);
		setupMenu();
		if(savedInstanceState!=null){
			// restoreVisibleIds needs the adapter that setupMenu has just made, so it must follow
			// that call.
			adapter.restoreVisibleIds(savedInstanceState);
		}
		alertAllView = v.findViewById(R.id.viewAlertAll);
		// Unlike updateAlertAllVisibility, this only hides the view; when alert-all is allowed,
		// the visibility set in the layout applies.
		if(AppPreferences.canUseAlertAll(getActivity())){
			alertAllView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ActivityAlertAll.class);
					startActivity(intent);
				}
			});
		}else{
			alertAllView.setVisibility(View.GONE);
		}
		return v;
	}
	@Override
	public void onAttach(Context activity){
		super.onAttach(activity); 
		
		try {
			// A host that does not implement MenuCallbacks fails here with a ClassCastException
			// naming the context, rather than on the first menu tap.
			callbacks = (MenuCallbacks)activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new ClassCastException(activity.toString() + " must implement all callbacks");
		}
	}

}
